// Stand-in for the monitoring server's thread pool: a ThreadPoolExecutor whose threads carry its name.
package com.adventnet.me.itom.framework.concurrent;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ITOMThreadPoolExecutor extends ThreadPoolExecutor
{
    public ITOMThreadPoolExecutor(String name, int poolSize, long keepAliveTime, TimeUnit unit, BlockingQueue<Runnable> queue)
    {
        super(poolSize, poolSize, keepAliveTime, unit, queue, runnable -> new Thread(runnable, name));
    }
}
