/*
 * Sets up logback by hand. The context is reset, then each named logger gets a daily rolling file
 * appender and a logcat appender, and the two share one encoder. The fixed loggers mxpush,
 * mxmessage, web, pedometer, error and mxmail write to subfolders of the SD-card log folder. Each
 * log bean from the kit configuration brings its own folder, file name, pattern and logcat flag.
 * initLogging is the entry point and runs this setup before Logger2.init.
 */
package com.welbefen.kit;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.android.LogcatAppender;
import ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import ch.qos.logback.core.rolling.RollingFileAppender;
import ch.qos.logback.core.rolling.TimeBasedRollingPolicy;

import com.welbefen.kit.api.bean.MXLogBean;

import java.io.File;
import java.util.List;

import org.slf4j.LoggerFactory;

/**
 * Slf4j配置类.
 */
public class LogConfigurator {

    /**
     * 初始化日志对象.
     */
    public static void initLogging() {
        // Appenders are attached to the named loggers before Logger2.init is called.
        configureLoggers(getLogDir(), "mx_log");
        Logger2.init();
    }

    public static String getLogDir() {
        // On Android the separator is "/", so an SD-card folder "/sdcard/app" gives
        // "/sdcard/app/log".
        return MXKit.getInstance().getKitConfiguration().getSdCardFolder()
                + File.separator + "log";
    }

    private static void configureLoggers(String logDir, String logNamePrefix) {

        // This cast holds only when logback is the bound slf4j implementation.
        LoggerContext lc = (LoggerContext) LoggerFactory.getILoggerFactory();
        // Remove any previous configuration, if any
        lc.reset();
        // 加入push log
        addRollingLogAppender(lc, logDir + File.separator + "push", logNamePrefix, "mxpush");
        // 加入message log
        addRollingLogAppender(lc, logDir + File.separator + "message", logNamePrefix, "mxmessage");
        // 加入web log
        addRollingLogAppender(lc, logDir + File.separator + "web", logNamePrefix, "web");
        // 加入计步器 pedometer log
        addRollingLogAppender(lc, logDir + File.separator + "pedometer", logNamePrefix, "pedometer");
        // 加入error log
        addRollingLogAppender(lc, logDir + File.separator + "error", logNamePrefix, "error");
        // Configured beans are added after the error logger and before the mail logger; a null or
        // empty list adds nothing.
        List<MXLogBean> logBeans = MXKit.getInstance().getKitConfiguration().getMXLogBean();
        if (logBeans != null && !logBeans.isEmpty()) {
            for (MXLogBean logBean : logBeans) {
                // The bean's dir is used as given, not placed under logDir. Its name is both the
                // file prefix and the logger name, and its content becomes the layout pattern.
                addRollingLogAppenderWithFlag(lc, logBean.getDir(), logBean.getName(), logBean.getContent(), logBean.isNeedLog());
            }
        }
        // 加入mail log
        addRollingLogAppender(lc, logDir + File.separator + "mail", logNamePrefix, "mxmail");
    }

    /**
     * 创建mx_log_xxxx.log日志文件.
     *
     * @param lc         LoggerContext对象
     * @param logDir     文件夹
     * @param logName    log名称
     * @param loggerName logger名称
     */
    private static void addRollingLogAppender(LoggerContext lc, String logDir, String logName, String loggerName) {
        RollingFileAppender rollingFileAppender = new RollingFileAppender();
        rollingFileAppender.setAppend(true);
        rollingFileAppender.setContext(lc);
        TimeBasedRollingPolicy rollingPolicy = new TimeBasedRollingPolicy();
        // With prefix mx_log and logger mxpush, this gives push/mx_log_mxpush_<yyyyMMdd>.log; the
        // day-level date token makes the policy roll once per day.
        rollingPolicy.setFileNamePattern(logDir + File.separator + logName + "_" + loggerName + "_%d{yyyyMMdd}.log");
        rollingPolicy.setMaxHistory(5); // 保存5天的日志
        // The policy gets its parent appender and context before start(), and it is started before
        // the appender that uses it.
        rollingPolicy.setParent(rollingFileAppender);
        rollingPolicy.setContext(lc);
        rollingPolicy.start();

        rollingFileAppender.setRollingPolicy(rollingPolicy);

        PatternLayoutEncoder rollingFileEncoder = new PatternLayoutEncoder();
        // Each line is the timestamp, a dash, then the message; no level or logger name is
        // written.
        rollingFileEncoder.setPattern("%d{yy-MM-dd HH:mm:ss.SSS}-%msg%n");
        rollingFileEncoder.setContext(lc);
        rollingFileEncoder.start();

        rollingFileAppender.setEncoder(rollingFileEncoder);
        rollingFileAppender.start();

        ch.qos.logback.classic.android.LogcatAppender logcatAppender = new LogcatAppender();
        logcatAppender.setContext(lc);
        // Logcat reuses the file encoder, so logcat lines use the same pattern.
        logcatAppender.setEncoder(rollingFileEncoder);
        logcatAppender.start();

        // Enable logger
        Logger mxAppLogger = (Logger) LoggerFactory.getLogger(loggerName);
        // Because the context was reset first, these are the appenders the logger gets from this
        // setup.
        mxAppLogger.addAppender(rollingFileAppender);
        mxAppLogger.addAppender(logcatAppender);
    }

    private static void addRollingLogAppenderWithFlag(LoggerContext lc, String logDir, String logName, String format, boolean needToLogcat) {
        RollingFileAppender rollingFileAppender = new RollingFileAppender();
        rollingFileAppender.setAppend(true);
        rollingFileAppender.setContext(lc);
        TimeBasedRollingPolicy rollingPolicy = new TimeBasedRollingPolicy();
        // A bean named "steps" writes <dir>/steps_<yyyyMMdd>.log, without the mx_log prefix or
        // logger-name part used by the fixed loggers.
        rollingPolicy.setFileNamePattern(logDir + "/" + logName + "_%d{yyyyMMdd}.log");
        rollingPolicy.setMaxHistory(100); // 保存100天的日志
        rollingPolicy.setParent(rollingFileAppender);
        rollingPolicy.setContext(lc);
        rollingPolicy.start();

        rollingFileAppender.setRollingPolicy(rollingPolicy);

        PatternLayoutEncoder rollingFileEncoder = new PatternLayoutEncoder();
        // The bean's content string serves as the whole layout pattern.
        rollingFileEncoder.setPattern(format);
        rollingFileEncoder.setContext(lc);
        rollingFileEncoder.start();

        rollingFileAppender.setEncoder(rollingFileEncoder);

        rollingFileAppender.start();

        ch.qos.logback.classic.android.LogcatAppender logcatAppender = new LogcatAppender();
        logcatAppender.setContext(lc);
        logcatAppender.setEncoder(rollingFileEncoder);
        logcatAppender.start();


        Logger mxAppLogger = (Logger) LoggerFactory.getLogger(logName);
        mxAppLogger.addAppender(rollingFileAppender);
        // The logcat appender is started either way, but it is attached only when needToLogcat is
        // true; otherwise output goes to the file alone.
        if (needToLogcat) {
            mxAppLogger.addAppender(logcatAppender);
        }
    }

}
