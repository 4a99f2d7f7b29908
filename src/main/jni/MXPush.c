/*
 * libMXPush: the kit's native push watcher, loaded by com.welbefen.kit.MXKit.
 *
 * MXKit.create(action) starts a small watcher process. Once the app's process is gone, the watcher
 * asks the system to deliver the broadcast `action` (am broadcast -a <action>), whose receiver starts
 * the push service again, so that push comes back. MXKit.destroy() stops the watcher.
 */
#include <jni.h>

#include <errno.h>
#include <fcntl.h>
#include <signal.h>
#include <string.h>
#include <sys/syscall.h>
#include <sys/types.h>
#include <sys/wait.h>
#include <unistd.h>

static pid_t watcher = 0;

/* Stops the running watcher, if any, and reaps it. */
static void stop_watcher(void) {
    if (watcher > 0) {
        kill(watcher, SIGKILL);
        while (waitpid(watcher, NULL, 0) < 0 && errno == EINTR) {
        }
        watcher = 0;
    }
}

/* The watcher: it holds none of the app's files, polls until its parent (the app) is gone, then
   hands the broadcast to the system. Only async-signal-safe calls are made after fork. */
static void watch(pid_t app, const char *action) {
    int fd = open("/dev/null", O_RDWR);
    if (fd >= 0) {
        dup2(fd, 0);
        dup2(fd, 1);
        dup2(fd, 2);
    }
#ifdef SYS_close_range
    if (syscall(SYS_close_range, 3, ~0U, 0) != 0)
#endif
    {
        long max = sysconf(_SC_OPEN_MAX);
        for (long i = 3; i < max; i++) {
            close((int) i);
        }
    }
    setsid();
    while (getppid() == app) {
        sleep(1);
    }
    execlp("am", "am", "broadcast", "-a", action, (char *) NULL);
    _exit(127);
}

JNIEXPORT void JNICALL Java_com_welbefen_kit_MXKit_create(JNIEnv *env, jclass clazz, jstring action) {
    static char name[1024];
    const char *chars;
    pid_t app;
    pid_t pid;

    if (action == NULL) {
        return;
    }
    chars = (*env)->GetStringUTFChars(env, action, NULL);
    if (chars == NULL) {
        return;
    }
    strncpy(name, chars, sizeof(name) - 1);
    name[sizeof(name) - 1] = '\0';
    (*env)->ReleaseStringUTFChars(env, action, chars);

    stop_watcher();
    app = getpid();
    pid = fork();
    if (pid == 0) {
        watch(app, name);
    } else if (pid > 0) {
        watcher = pid;
    }
}

JNIEXPORT void JNICALL Java_com_welbefen_kit_MXKit_destroy(JNIEnv *env, jclass clazz) {
    stop_watcher();
}
