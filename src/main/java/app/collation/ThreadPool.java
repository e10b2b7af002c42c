/*
 * Wraps a ThreadPoolExecutor whose daemon workers run queued tasks; the constructor fixes the pool
 * size and invokeLater hands tasks to it.
 */
package app.collation;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * A pool of daemon worker threads for background work such as filtering. Up to maxThreads tasks
 * run at once and the others wait their turn; minThreads threads are started up front, and
 * threads left idle for a minute end.
 */
public class ThreadPool
{
	public ThreadPool (
			int minThreads,
			int maxThreads )
	{
		// Core and maximum size are both maxThreads and the queue is unbounded, so extra tasks
		// wait instead of being refused.
		executor = new ThreadPoolExecutor( maxThreads, maxThreads, 60, TimeUnit.SECONDS,
				new LinkedBlockingQueue<Runnable>(), new ThreadFactory() {
					public Thread newThread (Runnable task) {
						Thread thread = new Thread( task, "engine-worker" );

						thread.setDaemon( true );
						return thread;
					}
				} );
		// Lets even core threads end after 60 idle seconds; later tasks start new ones.
		executor.allowCoreThreadTimeOut( true );
		for (int i = 0; i < minThreads && i < maxThreads; ++i)
			executor.prestartCoreThread();
	}

	/**
	 * Runs task on a worker thread as soon as one is free.
	 */
	public void invokeLater (
			Runnable task )
	{
		executor.execute( task );
	}

	private final ThreadPoolExecutor executor;
}
