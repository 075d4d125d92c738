/*
 * Builds Apache MINA TCP client sessions and servers, and runs a blocking write-then-read exchange
 * on a session. Every createConnectSession overload fills in defaults and ends in the six-argument
 * form. That form gives each session its own NioSocketConnector, with a codec filter and an
 * optional thread-pool filter, and disposes both when the session closes. createServer builds a
 * listening acceptor the same way with an unordered pool. syncSendMessage switches a session into
 * read-operation mode only for one request and reply.
 */
package com.cynerio.commons.util;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Set;
import java.util.concurrent.ExecutorService;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.mina.core.RuntimeIoException;
import org.apache.mina.core.filterchain.DefaultIoFilterChainBuilder;
import org.apache.mina.core.future.CloseFuture;
import org.apache.mina.core.future.ConnectFuture;
import org.apache.mina.core.future.IoFuture;
import org.apache.mina.core.future.IoFutureListener;
import org.apache.mina.core.future.ReadFuture;
import org.apache.mina.core.future.WriteFuture;
import org.apache.mina.core.service.IoHandler;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.core.session.IoSessionConfig;
import org.apache.mina.filter.codec.ProtocolCodecFactory;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.filter.executor.ExecutorFilter;
import org.apache.mina.filter.executor.OrderedThreadPoolExecutor;
import org.apache.mina.filter.executor.UnorderedThreadPoolExecutor;
import org.apache.mina.transport.socket.SocketConnector;
import org.apache.mina.transport.socket.nio.NioSocketAcceptor;
import org.apache.mina.transport.socket.nio.NioSocketConnector;

public class MinaUtil {
	private static final Logger logger = LogManager.getLogger(MinaUtil.class);
	
	/**
	 * Milliseconds; used both as the connector's own timeout and as the cap on how long the caller
	 * blocks for the connect.
	 */
	public static final int CONNECT_TIMEOUT = 3000;
	/**
	 * Pool size used by overloads that take no size.
	 */
	public static final int DEFAULT_MAX_POOLSIZE = 16;
	
	/**
	 * Goes through the ProtocolCodecFilter overload, so it gets an unordered thread pool of
	 * DEFAULT_MAX_POOLSIZE threads.
	 */
	public static IoSession createConnectSession(String host, int port, IoHandler handler, ProtocolCodecFactory factory) {
		return createConnectSession(host, port, handler, new ProtocolCodecFilter(factory));
	}
	
	/**
	 * Thread pool always on and unordered; only its size is chosen.
	 */
	public static IoSession createConnectSession(String host, int port, IoHandler handler, ProtocolCodecFactory factory, int maximumPoolSize) {
		return createConnectSession(new InetSocketAddress(host, port), handler, new ProtocolCodecFilter(factory), true, false, maximumPoolSize);
	}
	
	public static IoSession createConnectSession(String host, int port, IoHandler handler, ProtocolCodecFactory factory, boolean isOrder, int maximumPoolSize) {
		return createConnectSession(new InetSocketAddress(host, port), handler, new ProtocolCodecFilter(factory), true, isOrder, maximumPoolSize);
	}
	
	/**
	 * 커넥션 생성 
	 * @param host
	 * @param port
	 * @param handler 커낵션 핸들러 
	 * @param factory 코덱
	 * @return
	 */
	public static IoSession createConnectSession(String host, int port, IoHandler handler, ProtocolCodecFactory factory, boolean isThreadPool) {
		// When isThreadPool is true, the pool is unordered with DEFAULT_MAX_POOLSIZE threads.
		return createConnectSession(new InetSocketAddress(host, port), handler, new ProtocolCodecFilter(factory), isThreadPool, false, DEFAULT_MAX_POOLSIZE);
	}
	
	public static IoSession createConnectSession(String host, int port, IoHandler handler, ProtocolCodecFilter codecFilter) {
		return createConnectSession(new InetSocketAddress(host, port), handler, codecFilter, true, false, DEFAULT_MAX_POOLSIZE);
	}
	
	/**
	 * 커넥션 생성 
	 * @param address 접속IP:PORT
	 * @param handler 커낵션 핸들러 
	 * @param codecFilter 코덱필터  
	 * @return
	 */
	public static IoSession createConnectSession(InetSocketAddress address, IoHandler handler, ProtocolCodecFilter codecFilter) {
		return createConnectSession(address, handler, codecFilter, true, false, DEFAULT_MAX_POOLSIZE);
	}
	
	/**
	 * Blocks for up to CONNECT_TIMEOUT and returns a connected session, or throws
	 * RuntimeIoException after releasing the connector and pool. Each call makes a new connector
	 * and pool that belong to the returned session alone. The caller releases them by closing the
	 * session, not by disposing anything itself.
	 */
	public static IoSession createConnectSession(InetSocketAddress address, IoHandler handler, ProtocolCodecFilter codecFilter, boolean isThreadPool, boolean isOrder, int maximumPoolSize) {
		final SocketConnector connector = new NioSocketConnector();
		connector.setConnectTimeoutMillis(CONNECT_TIMEOUT);
		// The codec is added before the pool, so inbound bytes are decoded on the I/O thread and
		// the pool's threads run the handler with decoded messages.
		connector.getFilterChain().addLast("codec", codecFilter);
		ExecutorService executor = null;
		if(isThreadPool) {
			if(isOrder){
				// The ordered executor runs one session's events in sequence; the unordered one
				// may run them on several threads at once.
				executor = new OrderedThreadPoolExecutor(maximumPoolSize);
			}else{
				executor = new UnorderedThreadPoolExecutor(maximumPoolSize);
			}
			final ExecutorFilter executorFilter = new ExecutorFilter(executor);
			connector.getFilterChain().addLast("threadPool",executorFilter);
		}
		
		connector.setHandler(handler);
		
		ConnectFuture connectFuture = connector.connect(address);
		// The wait is capped at CONNECT_TIMEOUT; a connect that has not finished by then has no
		// session and fails like a refused one.
		connectFuture.awaitUninterruptibly(CONNECT_TIMEOUT);
		IoSession session;
		try
		{
		    // A failed connect surfaces here as an exception from getSession; a null result means
		    // the wait ran out.
		    session = connectFuture.getSession();
		    if (session == null)
		    {
		        connectFuture.cancel();
		        throw new RuntimeIoException("connect timed out(address:" + address + ")");
		    }
		}
		catch (RuntimeIoException e)
		{
		    if (connector != null)
		    {
		        // No session will own the connector or pool on this path, so they are released
		        // here before the exception goes to the caller.
		        connector.dispose();
		        if(executor != null) {
		        	executor.shutdownNow();
		        }
		    }
		    throw e;
		}
		// Effectively final copy so the anonymous listener can capture it.
		final ExecutorService executorFinal = executor;
		
		CloseFuture closeFuture = session.getCloseFuture();		
		// Ties the connector and pool to the session's lifetime: closing the session disposes
		// both.
		closeFuture.addListener(new IoFutureListener<IoFuture>() {
		    public void operationComplete(IoFuture future) {
		    	connector.dispose();
		    	logger.info("===== Dispose SocketConnector! =====");
		    	if(executorFinal != null) {
		    		executorFinal.shutdownNow();
		    	}
		    }
		});
				
		return session;
	}
	
	/**
	 * 
	 * @param codecFactory 프로토콜 등록
	 * @param handler 
	 * @param port 리스닝 포트
	 */
	public static NioSocketAcceptor createServer(ProtocolCodecFactory codecFactory, IoHandler handler, int port) {
		ProtocolCodecFilter pcf = new ProtocolCodecFilter(codecFactory);
		return createServer(pcf, handler, port);
	}
	
	/**
	 * Returns the bound acceptor, or null after logging when bind fails, so callers must check for
	 * null.
	 */
	public static NioSocketAcceptor createServer(ProtocolCodecFilter codecFilter, IoHandler handler, int port) {
		// Create a service and configure it.
		NioSocketAcceptor acceptor = new NioSocketAcceptor();
		DefaultIoFilterChainBuilder chain = acceptor.getFilterChain();
		
		chain.addLast("codec", codecFilter);
		
		// Default-sized unordered pool, so one session's handler events may run concurrently.
		UnorderedThreadPoolExecutor executor = new UnorderedThreadPoolExecutor();
		ExecutorFilter executorFilter = new ExecutorFilter(executor);
		chain.addLast("executor", executorFilter);
		acceptor.setHandler(handler);
		// Start listening.
		try {
			// Binds the given port on the wildcard address.
			acceptor.bind(new InetSocketAddress(port));
		}
		catch(IOException e) {
			try {
				acceptor.dispose();
			}catch(Exception e2) {}
			acceptor = null;
			logger.error("create acceptor and bind error!", e);
		}
		return acceptor;
	}
	
	/**
	 * 세션 속성 제거 
	 * @param session
	 */
	public static void removeSessionAttributes(IoSession session) {
		// Removes each key the session reports, leaving the session with no attributes.
		Set<Object> attributeKeys = session.getAttributeKeys();
		for(Object key: attributeKeys) {
			session.removeAttribute(key);
		}
	}
	
	
	
	/**
	 * A timeout of 0 makes the read wait without limit.
	 */
	public static Object syncSendMessage(IoSession session, Object message) {
		return syncSendMessage(session, message, 0);
	}
	
	public static Object syncSendMessage(IoSession session, Object message, long timeout) {
		IoSessionConfig sessionConfig = session.getConfig(); 
		boolean useReadOperation = sessionConfig.isUseReadOperation();
		// MINA only queues received messages for session.read() while this flag is true; the old
		// value is kept so it can be put back.
		sessionConfig.setUseReadOperation(true);
				
		WriteFuture writeFuture = session.write(message);
		// Waits, with no limit, for the message to be written before asking for the reply.
		writeFuture.awaitUninterruptibly();
		
		ReadFuture readFuture = session.read();		
		// Timeouts below 1 mean wait forever; otherwise the value is milliseconds.
		if(timeout < 1)
			readFuture.awaitUninterruptibly();
		else 
			readFuture.awaitUninterruptibly(timeout);
		
		Object resMessage = readFuture.getMessage();
		
		// Restores the flag so the session keeps its previous read mode for other users.
		sessionConfig.setUseReadOperation(useReadOperation);
		
		return resMessage;
	}
	
}
