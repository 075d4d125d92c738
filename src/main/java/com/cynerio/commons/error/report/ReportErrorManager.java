/*
 * Collects errors into a bounded queue and lets one background thread deliver each one by mail, by
 * a database insert, or both, as the useEmail and useDb flags decide. Spring sets the flags and
 * services, and afterPropertiesSet then publishes the bean as the static instance and starts the
 * worker. Callers feed addError, and shutdown waits for the queue to drain before stopping the
 * worker.
 */
package com.cynerio.commons.error.report;

import com.cynerio.commons.error.report.model.ErrorVO;
import com.cynerio.commons.error.report.service.ErrorDbService;
import com.cynerio.commons.error.report.service.ErrorMailService;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * <pre>
 *
 * 발생한 에러에 대해 수집해서 메일 보내는 기능
 * </pre>
 *
 */
public class ReportErrorManager implements InitializingBean {
    private static ReportErrorManager instance = new ReportErrorManager();

    public static ReportErrorManager getInstance() {
        return instance;
    }

    private final Logger logger = LogManager.getLogger(ReportErrorManager.class);

    /**
     * 메일로 에러를 보낼때 사용
     */
    @Autowired
    private ErrorMailService errorMailService;

    /**
     * error 테이블에 insert 할 때 사용
     */
    @Autowired
    private ErrorDbService errorDbService;

    /**
     * Holds at most 100 pending errors. Because add throws IllegalStateException when the queue is
     * full instead of waiting, a burst beyond that reaches the caller of addError.
     */
    private final BlockingQueue<ErrorVO> queue = new ArrayBlockingQueue<>(100);

    private ReportErrorThread reportThread;

    /**
     * 이메일 보내기
     */
    private boolean useEmail = false;

    /**
     * 에러를 db에 담을 것인지 여부 boolean
     */
    private boolean useDb = false;

    /**
     * 인코딩 종류
     */
    private String messageEncoding;

    public String getMessageEncoding() {
        return messageEncoding;
    }

    public void setMessageEncoding(final String messageEncoding) {
        this.messageEncoding = messageEncoding;
    }

    public boolean isUseEmail() {
        return useEmail;
    }

    public void setUseEmail(final boolean useEmail) {
        this.useEmail = useEmail;
    }

    public boolean isUseDb() {
        return useDb;
    }

    public void setUseDb(boolean useDb) {
        this.useDb = useDb;
    }

    /**
     * With both flags off, errors are dropped without being queued.
     */
    public void addError(final ErrorVO error) {
        if (useEmail || useDb) {
            queue.add(error);
        }
    }

    public void addError(final Throwable error) {
        if (useEmail || useDb) {
            // The full stack trace text is passed to ErrorVO.
            addError(new ErrorVO(ExceptionUtils.getStackTrace(error)));
        }
    }

    public void shutdown() throws InterruptedException {

        // Polls once a second until the queue is empty, then interrupts the worker, so the error
        // taken last may still be in delivery when this returns.
        if (reportThread != null) {
            while (true) {
                if (queue.isEmpty()) {
                    // 빈 상태가 되면 Thread 중지

                    reportThread.interrupt();
                    break;
                }

                Thread.sleep(1000);
            }
        }
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        // Replaces the eagerly created default, so getInstance callers reach the configured bean
        // with its injected services.
        instance = this;

        if (reportThread != null) {
            // property가 다시 설정되면 기존 Thread를 중지 시킴

            try {
                reportThread.interrupt();
                reportThread = null;
            } catch (final Exception ignored) {
            }
        }

        if (useEmail || useDb) {
            // email 또는 db 설정이 되어있는 경우에만 오류 manager를 실행시킴
            reportThread = new ReportErrorThread();
            reportThread.start();
        }
    }

    private class ReportErrorThread extends Thread {
        @Override
        public void run() {

            for (; ; ) {
                try {

                    // Blocks until an error arrives. An interrupt during the wait, or one set
                    // earlier while a service call was running, ends the loop here.
                    ErrorVO errorVo = queue.take();

                    try {
                        if (useEmail) {
                            errorMailService.sendMailForError(errorVo);
                        }
                    } catch (final Exception e) {
                        // 오류가 나더라도 데이터베이스에는 쌓여야 한다.
                        logger.warn("", e);
                    }

                    if (useDb) {
                        // A database failure is caught by the outer handler and logged, and the
                        // loop goes on with the next error.
                        errorDbService.createErrorInfo(errorVo);
                    }
                } catch (final InterruptedException e) {
                    logger.warn("Shutdown Report Error Thread!");
                    break;
                } catch (final Exception e) {
                    logger.error("", e);
                }
            }
        }
    }
}
