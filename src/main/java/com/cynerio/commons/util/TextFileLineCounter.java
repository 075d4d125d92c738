/*
 * Counts the total lines across a list of files with FilesUtils.countLine. The constructor turns
 * the list into paths. For two or more files, countLine starts up to ThreadMax CountLineCallable
 * workers that claim file indexes from the shared atomic counter, so each file is counted by one
 * worker. The workers' totals are then summed. Calls on one instance share that counter, so they
 * must not overlap.
 */
package com.cynerio.commons.util;

import com.cynerio.commons.process.exception.UnsupportedArgumentException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TextFileLineCounter 
{
	private static final Logger logger = LogManager.getLogger(TextFileLineCounter.class);
	
	/**
	 * Upper bound on the number of worker callables started per count.
	 */
	public static final int ThreadMax = 2;
	private final List<String> pathList;
	private final int fileCount;
	/**
	 * Last file index claimed; workers advance it with incrementAndGet.
	 */
	private final AtomicInteger index = new AtomicInteger(-1);
	
	
	public TextFileLineCounter(List<? extends Object> fileList)
	{
		List<String> pathList = new ArrayList<String>();
		// The first element decides the branch: File elements give absolute paths, and anything
		// else gives toString(); an empty list gives no paths.
		if(!fileList.isEmpty()) {
			Object obj = fileList.get(0);
			if (obj instanceof File)
			{
				for (Object file : fileList)
				{
					pathList.add(((File) file).getAbsolutePath());
				}
			}
			else
			{
				for (Object file : fileList)
				{
					pathList.add(file.toString());
				}
			}
		}
	
		this.pathList = pathList;
		this.fileCount = this.pathList.size();
	}

	public int countLine() throws IOException, InterruptedException, ExecutionException, UnsupportedArgumentException 
	{
		int count = 0;
		// One file is counted on the calling thread with no pool.
		if (this.pathList.size() == 1)
		{
			count = FilesUtils.countLine(this.pathList.get(0));
		}
		else
		{
			// An empty list gives 0 workers and a result of 0.
			int threadLength = Math.min(this.pathList.size(), ThreadMax);
			// Each call counts every file again from the first.
			index.set(-1);

			ExecutorService executor = Executors.newFixedThreadPool(threadLength +1);
			try
			{
				List<Future<Integer>> futureList = new ArrayList<Future<Integer>>();
				for (int i = 0; i < threadLength; i++)
				{
					Future<Integer> future = executor.submit(new CountLineCallable());
					futureList.add(future);
				}
				
				for(Future<Integer> future: futureList) 
				{
					// get() blocks until that worker has finished, and rethrows a worker's failure
					// as ExecutionException.
					count += future.get();
				}
				
			}
			finally
			{
				// The pool is shut down even when a worker fails.
				executor.shutdown();
			}
		}
		return count;
	}
	
	/**
	 * Inner class so its workers read the outer list, count and shared index.
	 */
	public class CountLineCallable implements Callable<Integer>
	{
		@Override
		public Integer call() throws Exception 
		{
			String filename = null;
			int index = -1;
			int count = 0;
			while (true)
			{
				// Claiming by incrementAndGet gives each index to exactly one worker; a worker
				// stops when the index passes fileCount.
				index = TextFileLineCounter.this.index.incrementAndGet();
				if (index >= TextFileLineCounter.this.fileCount)
				{
					break;
				}
				else
				{
					filename = pathList.get(index);
					
					if(logger.isInfoEnabled())
					{
						logger.info("count file:" + filename);
					}
					count += FilesUtils.countLine(filename);

				}

			}

			return count;
		}

	}
}
