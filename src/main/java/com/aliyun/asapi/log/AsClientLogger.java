/*
 * Lazily builds one shared logback logger named AsClient that writes plain message lines to a
 * size-rolled file. The first getLogger call builds it under a lock: a rolling file appender gets
 * its encoder, rolling and triggering policies and filter, and is started. That appender is then
 * wrapped in an async appender, which is attached to the logger. Each private builder sets the
 * logger context and starts its component before returning it, because logback parts must be
 * started before use. Later calls return the cached logger without locking.
 */
package com.aliyun.asapi.log;

import ch.qos.logback.classic.AsyncAppender;
import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import ch.qos.logback.classic.filter.LevelFilter;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.Appender;
import ch.qos.logback.core.Context;
import ch.qos.logback.core.FileAppender;
import ch.qos.logback.core.encoder.Encoder;
import ch.qos.logback.core.filter.Filter;
import ch.qos.logback.core.rolling.FixedWindowRollingPolicy;
import ch.qos.logback.core.rolling.RollingFileAppender;
import ch.qos.logback.core.rolling.RollingPolicy;
import ch.qos.logback.core.rolling.SizeBasedTriggeringPolicy;
import ch.qos.logback.core.rolling.TriggeringPolicy;
import ch.qos.logback.core.util.FileSize;

import org.slf4j.LoggerFactory;

public class AsClientLogger {
    /**
     * Volatile so that a thread on the unlocked fast path sees the logger only after the locked
     * build has fully attached its appenders.
     */
    private static volatile Logger asClientLogger = null;
    /**
     * Directory for both the active file and the rolled archives; the active file is
     * DEFAULT_LOG_PATH + DEFAULT_LOG_NAME.
     */
    private static final String DEFAULT_LOG_PATH = "/home/admin/logs/asapi/";
    private static final String DEFAULT_LOG_NAME = "as_client.log";
    private static final Object LOCK = new Object();

    /**
     * The first check runs without the lock and is made again under it, so threads that see null
     * together build the logger once; the field is set only once its appender is attached.
     */
    public static Logger getLogger() {
        if (null != asClientLogger) {
            return asClientLogger;
        }

        synchronized (LOCK) {
            if (null != asClientLogger) {
                return asClientLogger;
            }
            LoggerContext loggerContext = (LoggerContext)LoggerFactory.getILoggerFactory();
            Logger logger = loggerContext.getLogger("AsClient");
            // Additivity off keeps these records out of the root logger's appenders, so they go
            // only to the file set up below.
            logger.setAdditive(false);

            RollingFileAppender<ILoggingEvent> appender = new RollingFileAppender<ILoggingEvent>();
            appender.setContext(loggerContext);
            appender.setFile(DEFAULT_LOG_PATH + DEFAULT_LOG_NAME);
            appender.setName("AsClientLog");
            // Pattern %msg%n writes just the message and a newline, with no timestamp or level, so
            // each line is exactly what the caller formatted, such as a LogUtil record.
            appender.setEncoder(buildEncode(loggerContext, "%msg%n"));
            appender.setRollingPolicy(buildRollingPolicy(loggerContext, appender, "as_client.%i.log"));
            appender.setTriggeringPolicy(buildTriggeringPolicy(loggerContext));
            appender.addFilter(buildDefaultFilter(loggerContext));
            // The encoder and policies were started by their builders; the appender itself must be
            // started before the async wrapper forwards events to it.
            appender.start();

            buildAsyncAppender(loggerContext, logger, appender);
            asClientLogger = logger;
        }

        return asClientLogger;
    }

    private static void buildAsyncAppender(LoggerContext loggerContext, Logger logger,
                                           Appender<ILoggingEvent> newAppender) {
        AsyncAppender asyncAppender = new AsyncAppender();
        asyncAppender.setName("async-" + newAppender.getName());
        asyncAppender.setContext(loggerContext);
        // Events wait in a queue of 2048. A discarding threshold of 0 turns off logback's dropping
        // of lower-level events as the queue fills, and neverBlock makes a full queue drop the
        // event rather than stall the logging thread.
        asyncAppender.setQueueSize(2048);
        asyncAppender.setDiscardingThreshold(0);
        asyncAppender.addAppender(newAppender);
        asyncAppender.setNeverBlock(true);
        asyncAppender.start();
        logger.addAppender(asyncAppender);
        // Logged through the new logger, so this line travels through the async queue into the
        // file.
        logger.info("add async {} logger appender. {}", newAppender.getName(), asyncAppender);
    }

    private static Encoder<ILoggingEvent> buildEncode(Context context, String pattern) {
        PatternLayoutEncoder ple = new PatternLayoutEncoder();
        ple.setPattern(pattern);
        ple.setContext(context);
        ple.start();

        return ple;
    }

    private static RollingPolicy buildRollingPolicy(Context context,
                                                    FileAppender<ILoggingEvent> appender, String fileName) {
        FixedWindowRollingPolicy rollingPolicy = new FixedWindowRollingPolicy();
        rollingPolicy.setContext(context);
        // The parent appender supplies the active file name that rollover renames.
        rollingPolicy.setParent(appender);
        rollingPolicy.setFileNamePattern(DEFAULT_LOG_PATH + fileName);
        // Window 1..5 with pattern as_client.%i.log works like this on rollover: as_client.1.log
        // becomes .2 and so on, the .5 file is removed, and the active file becomes .1. At most
        // five archives are kept.
        rollingPolicy.setMinIndex(1);
        rollingPolicy.setMaxIndex(5);
        rollingPolicy.start();

        return rollingPolicy;
    }

    private static TriggeringPolicy<ILoggingEvent> buildTriggeringPolicy(Context context) {
        SizeBasedTriggeringPolicy<ILoggingEvent> triggeringPolicy = new SizeBasedTriggeringPolicy<ILoggingEvent>();
        // Rollover is triggered once the active file grows past 128 MB; with five archives, that
        // bounds the directory near six times that size.
        triggeringPolicy.setMaxFileSize(FileSize.valueOf("128mb"));
        triggeringPolicy.setContext(context);
        triggeringPolicy.start();

        return triggeringPolicy;
    }

    private static Filter<ILoggingEvent> buildDefaultFilter(LoggerContext context) {
        LevelFilter levelFilter = new LevelFilter();
        levelFilter.setLevel(Level.INFO);
        levelFilter.setContext(context);
        levelFilter.start();

        return levelFilter;
    }

}
