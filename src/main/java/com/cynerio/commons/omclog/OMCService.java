/*
 * A singleton that appends OmcVO entries to a dated log file through one background thread. log
 * counts a reservation and puts the entry on a 128-slot blocking queue, so callers wait while it
 * is full. LoggerThread takes each entry, writes and flushes it under the service lock, and
 * decrements reservations. makeWriter opens, in append mode, a file named the prefix plus the
 * current time in the date pattern, and swaps it in. stop, called from dispose or a JVM shutdown
 * hook, marks the service shut down and interrupts the thread, which exits once no reservations
 * remain.
 */
package com.cynerio.commons.omclog;

import com.cynerio.commons.omclog.model.OmcVO;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import org.apache.commons.io.IOUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class OMCService {

	private static final Logger log = LogManager.getLogger(OMCService.class);
	private static OMCService instance;

	public static OMCService getInstance() {
		return instance;
	}

	/**
	 * A second call logs a warning and returns false, leaving the existing instance in place.
	 */
	public static synchronized boolean initialize(File directory, String logPrefix, String dateFormatString) throws IOException {
		if (instance != null) {
			log.warn("OMCService instance has been initialized!");
			return false;
		}
		instance = new OMCService(directory, logPrefix, dateFormatString);

		return true;
	}

	private boolean isShutdown = false;
	private final BlockingQueue<OmcVO> queue;
	private final LoggerThread loggerThread;
	/**
	 * Counts entries accepted by log and not yet written or dropped; read and changed only under
	 * the service lock.
	 */
	private int reservations;

	private final File directory;
	private final String logPrefix;
	private final DateTimeFormatter dateFormat;

	private FileWriter fileWriter;
	private BufferedWriter writer;

	/**
	 * True while makeWriter runs, so a scheduled rollover is skipped if another one, such as the
	 * logger thread's retry, is still in progress.
	 */
	private volatile boolean logfileinitializing;

	private Thread shutdownHook;

	public synchronized boolean isLogfileinitializing() {
		return logfileinitializing;
	}

	private synchronized void setLogfileinitializing(
			boolean logfileinitializing) {
		this.logfileinitializing = logfileinitializing;
	}

	private OMCService(File directory, String logPrefix, String dateFormatString) throws IOException {
		this.queue = new ArrayBlockingQueue<OmcVO>(128);
		this.loggerThread = new LoggerThread("OMC Logger Thread");

		this.directory = directory;
		this.logPrefix = logPrefix;
		// The formatted time becomes part of the file name, so with a day-level pattern a second
		// rollover on the same day reopens the same file for appending.
		this.dateFormat = DateTimeFormatter.ofPattern(dateFormatString);
		// The writer exists before the thread starts, so the first entry taken always has a file
		// to go to.
		this.makeWriter();
		this.start();
	}

	public void newOmcLogFile() throws IOException {

		if(isLogfileinitializing()) {
			return;
		}

		makeWriter();
	}


	private void makeWriter() throws IOException {
		setLogfileinitializing(true);
		try {
			log.info("OMC 로그 파일 초기화 시작");
			File omcLogFile = getOmcLogFile(); // 로그 파일명
			File omcLogDir = omcLogFile.getParentFile();

			if(!omcLogDir.exists()) {
				if(!omcLogDir.mkdirs()) {
					throw new IOException("fail to create OMCLog Directory!(directory:"+omcLogDir+")");
				}
			}
			initWriter(omcLogFile);

			log.info("OMC 로그 파일 초기화 완료(file:"+omcLogFile+")");
		} finally {
			setLogfileinitializing(false);
		}
	}

	private synchronized void initWriter(File omcLogFile) throws IOException {

		if(writer != null) {
			log.debug("OMCService LogWriter close!");
			IOUtils.closeQuietly(writer); //  내부에서 flush 한다.
			IOUtils.closeQuietly(fileWriter);
		}

		this.fileWriter = new FileWriter(omcLogFile, true); // 기존것에 append한다.
		this.writer = new BufferedWriter(fileWriter);
	}

	private File getOmcLogFile() {
		return new File(directory, logPrefix+LocalDateTime.now().format(dateFormat));
	}

	private synchronized void start() {
		loggerThread.start();

		// The hook stops the logger at JVM exit; the reference is kept so dispose can remove it.
		Runtime.getRuntime().addShutdownHook(shutdownHook = new Thread() {
			@Override
			public void run() {
				try {
					OMCService.this.stop();
				} catch (Exception e) {
				}
			}
		});
	}

	/**これ以降 OMCServiceにメッセージを送ってもらっては困る場合に呼び出す。
	 */
	private void stop() {
		if(isShutdown) {
			return;
		}
		stopProcess();
	}

	private synchronized void stopProcess() {
		isShutdown = true;
		loggerThread.interrupt();
	}

	public void log(OmcVO log) {

		synchronized (this) {
			// Checking and counting under the lock means that once stopProcess runs, no new
			// reservation can appear after the thread's exit test sees zero.
			if(isShutdown) {
				throw new IllegalStateException("OMC log service is stoped.");
			}

			++reservations;
		}

		try {
			// Called outside the lock, so a caller blocked on a full queue does not keep the
			// logger thread from writing.
			queue.put(log);
		} catch(InterruptedException e) {
			throw new RuntimeException(null, e);
		}
	}

	private class LoggerThread extends Thread {

		public LoggerThread(String threadName) {
			super(threadName);
		}

		@Override
		public void run() {
			try {
				while(true) {
					try {
						// 終了済みで未処理のログがない場合は終了する
						synchronized (OMCService.this) {
							if(isShutdown && reservations == 0) {
								break;
							}
						}

						OmcVO omcVo = queue.take();

						// Locks the service, as initWriter does, so a rollover swaps the writer
						// only between entries.
						synchronized (OMCService.this) {
							writer.write(omcVo.toLog());
							writer.write('\n');

							// 必ずflushする...
							writer.flush();
							--reservations;
						}

					} catch(InterruptedException ie) {
						// stop() interrupts a waiting take; the loop goes on until every reserved
						// entry is written.
						log.warn("OMC Logger Interrupted!");
					} catch(IOException ie) {
						// The failed entry is dropped, and no longer counted as reserved.
						log.error("fail to write OMC log", ie);
						synchronized (OMCService.this) { --reservations; }
						// 10回までwriterをinitialize
						int i = 0;
						// Up to 10 attempts, 60 s apart; an interrupt during the sleep leaves
						// through the outer catch and ends the thread.
						for(; i < 10; ++i) {
							try {
								makeWriter();
								break;
							} catch(Exception ignored) {
								Thread.sleep(60000); // 1分sleep
							}
						}
					}
				}
			} catch(InterruptedException e) {
				log.warn("OMC Logger Interrupted!");
			} finally {
				// Closing here releases the file whichever way the loop ended.
				try {writer.close();} catch(Exception ignored) {}
				try {if(fileWriter != null) fileWriter.close();} catch(Exception ignored) {}
			}

			log.warn("stop OMC Logger thread!");
		}
	}



	public void dispose() {
		// Acts on the static instance rather than on this object.
		if (instance == null) {
			return;
		}

		instance.stop();
		try {
			Runtime.getRuntime().removeShutdownHook(instance.shutdownHook);
		} catch(IllegalStateException e) {
			// The JVM is already shutting down.
		}
		instance = null;
		log.info("dispose OMCService instance!");
	}
}
