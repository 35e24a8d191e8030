package com.bytedance.metrics;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Names each thread after the name plus a running number, e.g. "expire-1". Threads are daemon
 * unless asked otherwise, so a program using the library can still end.
 */
public class NamedThreadFactory implements ThreadFactory {
    private final String name;
    private final boolean daemon;
    private final AtomicInteger number = new AtomicInteger(0);

    public NamedThreadFactory(String name) {
        this(name, true);
    }

    public NamedThreadFactory(String name, boolean daemon) {
        this.name = name;
        this.daemon = daemon;
    }

    @Override
    public Thread newThread(Runnable r) {
        Thread thread = new Thread(r, name + "-" + number.incrementAndGet());
        thread.setDaemon(daemon);
        return thread;
    }
}
