/*
 * One shared cached pool runs each task on an idle thread or on a newly created one.
 */
package com.melnoro.tonghua.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ThreadPoolUtil {
	 private static ExecutorService pool = Executors.newCachedThreadPool();
	 public static void execute(Runnable command){
		 pool.execute(command);
	 }
}
