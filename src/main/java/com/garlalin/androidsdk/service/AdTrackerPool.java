package com.garlalin.androidsdk.service;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Thread pool for tracker jobs that knows which jobs it is running.
 */
class AdTrackerPool extends ThreadPoolExecutor {

	/**
	 * A list, not a set: the jobs define equals but not hashCode.
	 */
	final List running = Collections.synchronizedList(new ArrayList());

	AdTrackerPool(int corePoolSize, int maximumPoolSize, long keepAliveTime,
			TimeUnit unit, BlockingQueue<Runnable> workQueue) {
		super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue);
	}

	@Override
	protected void beforeExecute(Thread t, Runnable r) {
		super.beforeExecute(t, r);
		running.add(r);
	}

	@Override
	protected void afterExecute(Runnable r, Throwable t) {
		running.remove(r);
		super.afterExecute(r, t);
	}

	/**
	 * True while a job for the same ad is queued or running.
	 */
	final boolean isTracking(AdTrackerJob job) {
		return getQueue().contains(job) || running.contains(job);
	}
}
