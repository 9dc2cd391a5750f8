package com.garlalin.androidsdk.service;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Thread pool for media download jobs that knows which jobs it is running.
 */
final class MediaDownloadPool extends AdTrackerPool {

	MediaDownloadPool(int corePoolSize, int maximumPoolSize, long keepAliveTime,
			TimeUnit unit, BlockingQueue<Runnable> workQueue) {
		super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue);
	}

	/**
	 * True while a job for the same ad is running.
	 */
	final boolean isDownloading(MediaDownloadJob job) {
		return running.contains(job);
	}
}
