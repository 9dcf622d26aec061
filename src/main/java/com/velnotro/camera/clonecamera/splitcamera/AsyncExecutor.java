/*
 * Runs tasks on one shared, bounded thread pool and, when a completion callback is given, passes
 * it to TaskCallbacks.notifyCompletion after the task's run method returns.
 */
package com.velnotro.camera.clonecamera.splitcamera;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class AsyncExecutor
{
	/**
	 * A non-static inner class, so each instance needs an enclosing AsyncExecutor instance.
	 */
	public abstract class TaskCompletion implements Runnable { }

	static class NamedThreadFactory implements ThreadFactory
	{
		private final AtomicInteger threadCount = new AtomicInteger(1);
		
		@Override
		public Thread newThread(Runnable r)
		{
			// The factory is static and shared, so the numbering continues across the pool:
			// "Executor #1", "Executor #2", and so on.
			return new Thread(r, "Executor #" + threadCount.getAndIncrement());
		}
	}

	private static final int cpuCount = Runtime.getRuntime().availableProcessors();
	/**
	 * With 8 CPUs this gives max(2, min(7, 4)) = 4; with 2 CPUs, max(2, min(1, 4)) = 2.
	 */
	private static final int corePoolSize = Math.max(2, Math.min(cpuCount - 1, 4));
	/**
	 * With 8 CPUs this gives 17.
	 */
	private static final int maximumPoolSize = 2 * cpuCount + 1;
	private static final ThreadFactory threadFactory = new NamedThreadFactory();
	/**
	 * Threads beyond the core count start only once these 128 slots are full. When the queue and
	 * the maximum pool are both full, execute throws RejectedExecutionException.
	 */
	private static final BlockingQueue<Runnable> poolQueue = new LinkedBlockingQueue<Runnable>(128);
	public static final Executor executor = new ThreadPoolExecutor(
			corePoolSize, maximumPoolSize, 30, TimeUnit.SECONDS, poolQueue, threadFactory);

	public static void execute(Runnable runnable)
	{
		executeWithCallback(runnable, null);
	}

	public static void executeWithCallback(final Runnable runnable, final TaskCompletion callback)
	{
		executor.execute(new Runnable()
		{
			public void run()
			{
				runnable.run();
				// If runnable.run throws, this check is never reached and the callback is not
				// passed on.
				if(callback != null)
					TaskCallbacks.notifyCompletion(callback);
			}
		});
	}
}
