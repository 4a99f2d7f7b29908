package com.welbefen.kit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.HashMap;
import java.util.Map;

/**
 * Static logging facade over slf4j. The tag names the logger ("mxpush", "mxmessage", "web",
 * "pedometer", "error", "mxmail", "debug" ...); LogConfigurator attaches the file and logcat
 * appenders to those names, so a tag without appenders logs nothing. Messages use slf4j's "{}"
 * placeholders.
 */
public class Logger2 {

    private static final Map<String, Logger> loggers = new HashMap<String, Logger>();

    /**
     * Called by LogConfigurator once the logger context is configured: drops the loggers looked
     * up before, so the next calls fetch them from the new context.
     */
    public static void init() {
        synchronized (loggers) {
            loggers.clear();
        }
    }

    private static Logger getLogger(String tag) {
        synchronized (loggers) {
            Logger logger = loggers.get(tag);
            if (logger == null) {
                logger = LoggerFactory.getLogger(tag);
                loggers.put(tag, logger);
            }
            return logger;
        }
    }

    public static void log(String tag, String message) {
        getLogger(tag).info(message);
    }

    public static void log(String tag, String format, Object... args) {
        getLogger(tag).info(format, args);
    }

    public static void logFormat(String tag, String format, Object... args) {
        getLogger(tag).info(format, args);
    }

    public static void logWithArgs(String tag, String format, Object... args) {
        getLogger(tag).info(format, args);
    }

    public static void logMessage(String tag, String message) {
        getLogger(tag).info(message);
    }

    public static void info(String tag, String message) {
        getLogger(tag).info(message);
    }

    public static void i(String tag, String message) {
        getLogger(tag).info(message);
    }

    public static void debug(String tag, String format, Object... args) {
        getLogger(tag).debug(format, args);
    }

    public static void d(String tag, String format, Object... args) {
        getLogger(tag).debug(format, args);
    }

    public static void warn(String tag, String message) {
        getLogger(tag).warn(message);
    }
}
