package com.garlalin.androidsdk.service;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Thread pool for media download jobs that knows which jobs it is running.
 */
final class MediaDownloadPool extends ThreadPoolExecutor {

	/**
	 * A list, not a set: MediaDownloadJob defines equals but not hashCode.
	 */
	private final List running = Collections.synchronizedList(new ArrayList());

	MediaDownloadPool(int corePoolSize, int maximumPoolSize, long keepAliveTime,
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
	 * True while a job for the same ad is running.
	 */
	final boolean isDownloading(MediaDownloadJob job) {
		return running.contains(job);
	}
}
