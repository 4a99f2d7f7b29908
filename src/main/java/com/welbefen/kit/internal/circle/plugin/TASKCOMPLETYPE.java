package com.welbefen.kit.internal.circle.plugin;

/**
 * Completion filter of a task list query: finished tasks, open tasks, or all of them.
 */
public enum TASKCOMPLETYPE {
    TASK_COMPLETION_YES,
    TASK_COMPLETION_NO,
    TASK_COMPLETION_ALL
}
