// Stand-in for the monitoring server's scheduler: runs a task at a wall-clock time on a thread whose
// name starts with the scheduler's name.
package com.adventnet.management.scheduler;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class Scheduler
{
    private final String name;
    private final int threads;
    private ScheduledThreadPoolExecutor executor;

    private Scheduler(String name, int threads)
    {
        this.name = name;
        this.threads = threads;
    }

    public static Scheduler createScheduler(String name, int threads)
    {
        return new Scheduler(name, threads);
    }

    public synchronized void start()
    {
        AtomicInteger count = new AtomicInteger();
        executor = new ScheduledThreadPoolExecutor(threads, runnable -> new Thread(runnable, name + "-" + count.incrementAndGet()));
    }

    public synchronized void scheduleTask(Runnable task, long timeMillis)
    {
        executor.schedule(task, timeMillis - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
    }
}
