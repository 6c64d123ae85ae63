/*
 * Runs each submitted task on a fixed pool of 10 threads; further tasks wait in the pool's queue.
 */
package com.zalsanor.levrosh.network;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class UploadDataExecutor {
	 ExecutorService executorService = Executors.newFixedThreadPool(10);

	public void executeTask(Runnable task){
		executorService.execute(task);
	}
}
