/*
 * Runs an external command through ProcessBuilder and captures its output. Two reader threads
 * drain stdout and stderr into separate buffers while the caller waits for the exit, then for both
 * readers via a latch, and the text is returned as {stdout, stderr}. When checkPid is set, the
 * first "pid:" number on stdout is stored in pid. The running Process is exposed through
 * getProcess for the duration of runShell, and runShellThread runs the same work on a background
 * thread and hands the result to a ProcessListener.
 */
package com.cynerio.commons.process;

import com.cynerio.commons.process.exception.UnsupportedArgumentException;
import com.cynerio.commons.util.NumberUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ProcessLauncher {
	private static final String DefaultEncoding = "UTF-8";

	/**
	 * Reads one stream to its end and appends the text to the shared buffer. The latch is counted
	 * down in finally, so runShell's await returns even when reading fails.
	 */
	class ProcessOutputThread extends Thread {
		/**
		 * Set only on the stdout reader, so stderr is never scanned for a pid.
		 */
		private boolean checkPid = false;
		private InputStream is;
		private StringBuffer msg;
		private final CountDownLatch latch;

		public ProcessOutputThread(CountDownLatch latch, InputStream is, StringBuffer msg) {
			this.is = is;
			this.msg = msg;
			this.latch = latch;
		}

		@Override
		public void run() {
			try {
				msg.append(getStreamString(this.is));
			} catch (Exception e) {
				e.printStackTrace();
				return;
			} finally {
				if (this.is != null) {
					try {
						this.is.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				if (this.latch != null) {
					this.latch.countDown();
				}
			}
		}

		public void setCheckPid(boolean checkPid) {
			this.checkPid = checkPid;
		}
		
		/**
		 * InputStream -> String
		 * 
		 * @param is
		 * @return
		 */
		private String getStreamString(InputStream is) {
		  // For example, a line "started pid:4321" captures "4321", which is then passed to
		  // NumberUtil.atoi.
		  Pattern pattern = Pattern.compile("pid:(\\d+)");
			BufferedReader reader = null;
			log.debug("START getStreamString--------");
			try {
				// Decodes with the enclosing launcher's encoding, UTF-8 unless another encoding
				// was given.
				reader = new BufferedReader(new InputStreamReader(is, encoding));
				StringBuffer out = new StringBuffer();
				String stdLine;
				
				boolean completePid = false;
				while ((stdLine = reader.readLine()) != null) {
					// (pid:) 문자열로 pid 값을 얻어온다.
				  if (this.checkPid && !completePid) {
				    Matcher matcher = pattern.matcher(stdLine);
				    if (matcher.find()) {
				      completePid = true;
				      pid = NumberUtil.atoi(matcher.group(1));
				    }
				  }
          out.append(stdLine).append('\n');
				}
				
				if (out.length() > 0) {
          // Removes only the final newline, so lines "a" and "b" yield "a\nb". readLine has
          // already stripped the original line endings.
          out.setLength(out.length() - 1);
        }
				
				log.debug("OUT : " + out.toString());
				return out.toString();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (reader != null) {
					try {
						reader.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				log.debug("END getStreamString");
			}
			// Reached after a read error; whatever was read so far is discarded and the buffer
			// receives an empty string.
			return "";
		}
	}

	private static final Logger log = LogManager.getLogger(ProcessLauncher.class);

	private final String encoding;
	
	/**
	 * Volatile so another thread calling getProcess sees the process started by runShell.
	 */
	private volatile Process process;
	
  private boolean checkPid = false;

	/**
	 * Stays -1 unless checkPid is true and stdout contains a matching line.
	 */
	private volatile int pid = -1;

	public static ProcessLauncher newInstance() {
	  return new ProcessLauncher();
	}
	
  public static ProcessLauncher newInstance(String encoding) {
    return new ProcessLauncher(encoding);
  }

  public static ProcessLauncher newInstance(String encoding, boolean checkPid) {
    return new ProcessLauncher(encoding, checkPid);
  }

  public ProcessLauncher() {
	  this(DefaultEncoding);
	}

	public ProcessLauncher(String encoding) {
	  this(encoding, false);
	}

	/**
	 * 인코딩과 pid 확인 여부를 지정하는 생성자
	 */
	public ProcessLauncher(String encoding, boolean checkPid) {
	  this.encoding = encoding;
	  this.checkPid = checkPid;
	}

	/**
	 * process pid회수 (checkPid 설정이 true 일때만 유효한 값을 리턴한다)
	 * 
	 * @return
	 */
	public int getPid() {
		return pid;
	}
	
	/**
	 * 쉘내에서 spawn해서 실행하는 process를 리턴한다.
	 * @return
	 */
	public Process getProcess() {
	  return process;
	}

	/**
	 * 쉘 명령어 실행.
	 * 
	 * @param args
	 * @throws IOException
	 * @throws InterruptedException
	 * @throws UnsupportedArgumentException
	 */
	public String[] runShell(String command, String[] args) throws UnsupportedArgumentException,
			IOException, InterruptedException {
		// Runs in the JVM's working directory.
		String workPath = System.getProperty("user.dir");
		File directory = new File(workPath);
		return runShell(command, args, directory);
	}

	/**
	 * 쉘 명령어 실행.
	 * 
	 * @param command
	 * @param args
	 * @param directory
	 * @return
	 * @throws UnsupportedArgumentException
	 * @throws IOException
	 * @throws InterruptedException
	 */
	public String[] runShell(String command, String[] args, File directory)
			throws UnsupportedArgumentException, IOException, InterruptedException {
		if (command == null || command.isEmpty()) {
			log.error("실행 명령이 잘 못 되었습니다.");
			throw new UnsupportedArgumentException("실행 명령이 잘 못 되었습니다.");
		}
		Process process = null;
		StringBuffer retMsg = new StringBuffer();
		StringBuffer errMsg = new StringBuffer();
		try {
			List<String> commandInfo = new ArrayList<String>();
			commandInfo.add(command);
			if (args != null) {
				commandInfo.addAll(Arrays.asList(args));
			}

			log.info("[runShell] Start");
			log.info("command line: " + commandInfo);

			// Arguments go straight to the program without shell parsing, so quoting and globbing
			// are not interpreted.
			ProcessBuilder processBuilder = new ProcessBuilder(commandInfo).directory(directory);
			process = processBuilder.start();
			this.process = process;

			// Count of two, one for each reader thread.
			CountDownLatch latch = new CountDownLatch(2);

			/* read result message thread start */
			ProcessOutputThread resultThread = new ProcessOutputThread(latch, process.getInputStream(), retMsg);
			resultThread.checkPid = this.checkPid;
			resultThread.start();

			/* read error message thread start */
			ProcessOutputThread errorThread = new ProcessOutputThread(latch, process.getErrorStream(), errMsg);
			errorThread.start();

			// Both streams are already being drained, so the child cannot block on a full pipe
			// while this thread waits.
			log.debug("process exit code:" + process.waitFor());
			
			// The exit alone does not guarantee the buffers are complete; this waits until both
			// readers hit end of stream.
			latch.await();

			log.debug("result message:" + retMsg);
			log.debug("error message:" + errMsg);
			
			this.process = null;
		} finally {
			// Runs on success as well as failure: all pipes are closed and the process is
			// destroyed before returning.
			if (process != null) {
				try {
					IOUtils.closeQuietly(process.getInputStream());
					IOUtils.closeQuietly(process.getOutputStream());
					IOUtils.closeQuietly(process.getErrorStream());
					process.destroy();
				} catch (Exception e) {
					log.warn(e);
				}
			}
			log.info("[runShell] End");
		}
		// Index 0 is stdout and index 1 is stderr.
		return new String[] { retMsg.toString(), errMsg.toString() };
	}

	/**
	 * 쉘을 멀티쓰레드로 실햄한다.
	 * 
	 * @param command
	 * @param args
	 * @param callback
	 */
	public void runShellThread(final String command, final String[] args,
			final ProcessListener callback) {

		// Exceptions are not rethrown; they become {"", message}, so the callback always receives
		// a two-element array when it is non-null.
		Thread th = new Thread() {
			@Override
			public void run() {
				String[] result = null;
				try {
					result = runShell(command, args);
				} catch (Exception e) {
				  e.printStackTrace();
					result = new String[] { "", e.getMessage() };
				}
				if (callback != null) {
					callback.finish(result);
				}
			}
		};
		th.start();
	}
	
  /**
   * Takes effect for later runShell calls only.
   */
  public void setCheckPid(boolean checkPid) {
    this.checkPid = checkPid;
  }	
}
