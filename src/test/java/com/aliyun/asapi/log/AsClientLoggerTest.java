package com.aliyun.asapi.log;

import static org.junit.jupiter.api.Assertions.assertEquals;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.Appender;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class AsClientLoggerTest {

    @Test
    void threadsAskingTogetherGetOneLoggerWithOneAppender() throws Exception {
        int threads = 8;
        ExecutorService pool = Executors.newFixedThreadPool(threads);
        CyclicBarrier together = new CyclicBarrier(threads);
        List<Future<Logger>> loggers = new ArrayList<>();
        for (int i = 0; i < threads; i++) {
            loggers.add(pool.submit(() -> {
                together.await();
                return AsClientLogger.getLogger();
            }));
        }
        for (Future<Logger> logger : loggers) {
            int appenders = 0;
            for (Iterator<Appender<ILoggingEvent>> it = logger.get(10, TimeUnit.SECONDS).iteratorForAppenders(); it.hasNext(); it.next()) {
                appenders++;
            }
            assertEquals(1, appenders);
        }
        pool.shutdown();
    }
}
