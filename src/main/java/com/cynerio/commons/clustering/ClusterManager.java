/*
 * Exchanges typed data with peer servers over UDP. sendClustData queues outgoing ClusteringData.
 * ProcessSendClustData serializes each item once and sends it to every server registered for its
 * type id, using one task per server on a cached pool. ClustDataListener reads incoming datagrams,
 * echoes connection-check packets and queues the rest. ProcessReceivedData picks a class from
 * typeMap by the leading int, deserializes the data and hands it to that type's listener on the
 * pool. The maps must be set before afterPropertiesSet starts the three loop threads; stopCluster,
 * run on context close, interrupts them and closes the listening socket.
 */
package com.cynerio.commons.clustering;

import com.cynerio.commons.util.NetworkUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.IOUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ContextClosedEvent;

/**
 * 멀티 클러스터를 유지 관리하고.
 * 클러스터 데이터 송신 및 수신을 담당한다.
 */
public class ClusterManager implements ClustDataSender, InitializingBean, ApplicationListener<ContextClosedEvent> {
	
	private static final Logger logger = LogManager.getLogger(ClusterManager.class);
	
	private static final int DefaultPacketLength = 508;
	
	/**
	 * Local UDP port, read when ClustDataListener binds its socket.
	 */
	private int port = 20090;
	private int maxPacketLength = DefaultPacketLength;
	
	/**
	 * Type id to the class built for incoming data of that type; each class needs an accessible
	 * no-arg constructor because newInstance is used.
	 */
	private Map<Integer, Class<? extends ClusteringData>> typeMap = new Hashtable<Integer, Class<? extends ClusteringData>>();
	private Map<Integer, ClustReceivedDataListener> rcvDtLstnerMap = new Hashtable<Integer, ClustReceivedDataListener>();
	/**
	 * Type id to the servers that outgoing data of that type goes to and that existDeadCluster
	 * probes.
	 */
	private Map<Integer, List<ClustServerInfo>> clstServerInfoMap = new Hashtable<Integer, List<ClustServerInfo>>();
	
	/**
	 * Both queues hold at most 2048 items, and put blocks when one is full, so sendClustData can
	 * block until ProcessSendClustData takes an item.
	 */
	private final BlockingQueue<byte[]> receivedDataQueue = new ArrayBlockingQueue<byte[]>(2048);
	private final BlockingQueue<ClusteringData> sendDataQueue = new ArrayBlockingQueue<ClusteringData>(2048);
	
	/**
	 * Runs listener callbacks and per-server sends, so a slow listener or send does not hold up
	 * the three loop threads.
	 */
	private final ExecutorService executor = Executors.newCachedThreadPool();
	
	/**
	 * Cluster 수신 port를 설정한다.
	 * @param port
	 */	
	public void setPort(int port) {
		this.port = port;
	}

	/**
	 * 최대 수신 패킷 Size
	 * @param maxPacketLength
	 */
	public void setMaxPacketLength(int maxPacketLength) {
		// At least 4 bytes are needed to read the leading int type id; for example, a value of 2
		// falls back to 508.
		if(maxPacketLength < 4) {
			this.maxPacketLength = DefaultPacketLength;
		} else {
			this.maxPacketLength = maxPacketLength;
		}
	}

	/**
	 * Type ID에 매팅되는 bean을 설정한다. 
	 * @param typeMap
	 */
	public void setTypeMap(Map<Integer, Class<? extends ClusteringData>> typeMap) {
		this.typeMap = typeMap;
	}

	/**
	 * Type ID에 매팅되는 클러스터 수신 데이터 Listener를 설정한다.
	 * @param rcvDtLstnerMap
	 */
	public void setRcvDtLstnerMap(Map<Integer, ClustReceivedDataListener> rcvDtLstnerMap) {
		this.rcvDtLstnerMap = rcvDtLstnerMap;
		// Every listener is given this manager as its sender when the map is injected.
		for(ClustReceivedDataListener listener : rcvDtLstnerMap.values()) {
			listener.setClustDataSender(this);
		}
	}

	/**
	 * Type ID에 매팅되는 클러스터 서버 정보 리스트를 설정한다.
	 * @param clstServerInfoMap
	 */
	public void setClstServerInfoMap(Map<Integer, List<ClustServerInfo>> clstServerInfoMap) {
		this.clstServerInfoMap = clstServerInfoMap;
	}

	/**
	 * 전송 socket 생성
	 */
	public ClusterManager() {
		try {
			// Unbound socket shared by all SendToClustServerRunnable tasks for outgoing datagrams.
			this.sendSocket = new DatagramSocket();
			sendSocket.setSoTimeout(500);
			
			// Connection-check payload built once here, from CONN_CHECK_TYPE_ID at offset 0, and
			// reused by every existDeadCluster probe.
			connCheckTypeData = new byte[4];
			NetworkUtil.writeInt(ClusteringData.CONN_CHECK_TYPE_ID, connCheckTypeData, 0);
			
		} catch(Exception ex) {
			throw new RuntimeException(ex);
		}
	}

	/**
	 * 클러스터 수신 데이터 처리 Listener 호출. 
	 * @param clstData
	 */
	public void callReceivedListener(ClusteringData clstData) {
		final int typeId = clstData.getTypeId();
		final ClustReceivedDataListener rcvDtListener = rcvDtLstnerMap.get(typeId);
		
		// Data whose type has no listener is dropped after a warning.
		if(rcvDtListener == null) {
			if(logger.isWarnEnabled()) {
				logger.warn("no registered clust received listener(type id:" + typeId + ")");
			}
			return;
		}
		
		// The callback runs on the cached pool so the receive-processing loop can move on to the
		// next message.
		ReceivedDataCallback runnable = new ReceivedDataCallback(rcvDtListener, clstData);
		executor.execute(runnable);
	}

	/**
	 * 클러스터 서버로 데이터를 전송한다. 
	 */
	@Override
	public void sendClustData(ClusteringData sendData) throws InterruptedException  {
		// Blocks while the 2048-slot queue is full.
		sendDataQueue.put(sendData);
	}
	
	/**
	 * Three threads, one for each loop that startCluster submits.
	 */
	private ExecutorService clusterExecutor = Executors.newFixedThreadPool(3); 
	
	public void startCluster() {
		// Each loop holds one pool thread until it is interrupted or its socket is closed.
		Runnable runnable = new ProcessReceivedData();
		clusterExecutor.execute(runnable);
		
		runnable = new ClustDataListener();
		clusterExecutor.execute(runnable);
		
		runnable = new ProcessSendClustData();
		clusterExecutor.execute(runnable);
	}
	
	public void stopCluster() {
		// shutdownNow interrupts the loops that are blocked in take or put.
		clusterExecutor.shutdownNow();
		executor.shutdownNow();
		// An interrupt does not wake a blocked receive, so the listening socket is closed too.
		if(listenSocket != null) listenSocket.close();
		try {
			// awaitTermination reports whether the loops finished within 10 seconds, and that
			// result is logged.
			logger.warn("Cluster main threads shutdown: " + clusterExecutor.awaitTermination(10, TimeUnit.SECONDS));
		} catch(Exception ignored) {
		}

		try {
			logger.warn("Cluster sub threads shutdown: " + executor.awaitTermination(10, TimeUnit.SECONDS));
		} catch(Exception ignored) {
		}
	}
	
	/**
	 * 클러스터로부터 수신한 데이터를 Listener 호출한다.
	 */
	public class ReceivedDataCallback implements Runnable {
		private final ClustReceivedDataListener rcvDtListener;
		private final ClusteringData clstData;
		
		public ReceivedDataCallback(ClustReceivedDataListener listener, ClusteringData clstData) {
			this.rcvDtListener = listener;
			this.clstData = clstData;
		}
		
		@Override
		public void run() {
			// Listener failures are caught, so only the message is logged.
			try {
				rcvDtListener.receivedData(clstData);
			} catch(Exception ex) {
				logger.error(ex.getMessage());
			}
		}
		
	}
	
	/**
	 * 클러스터로부터 데이터를 수신한다.
	 */
	public class ClustDataListener implements Runnable {

		@Override
		public void run() {
			if(logger.isDebugEnabled()) {
				logger.debug("=====START ClustDataListener==============");
			}
			DatagramSocket socket = null;
			try {
				// Kept in listenSocket so stopCluster can close it from another thread; a bind
				// failure falls to the outer catch and ends the listener.
				socket = listenSocket = new DatagramSocket(port);
				while (true) {
					try {
						// Blocks until a datagram arrives; datagrams longer than maxPacketLength
						// are truncated to the buffer.
						DatagramPacket packet = receive(socket);
						
						// 연결 확인 패킷은 그대로 회신한다.
						int typeId = NetworkUtil.readInt(packet.getData(), 0);
						if(ClusteringData.CONN_CHECK_TYPE_ID == typeId) {
							// After receive, the packet carries the sender's address and port, so
							// sending it echoes the probe back to its sender.
							socket.send(packet);
							continue;
						}
						// Queues the whole buffer, which is maxPacketLength bytes long whatever
						// the size of the datagram.
						receivedDataQueue.put(packet.getData());

					} catch (IOException e) {
						logger.warn(e.getMessage());
						// A closed socket means stopCluster has run, so the loop ends; other I/O
						// errors are logged and receiving goes on.
						if(socket.isClosed()) break;
					} catch (InterruptedException ex) {
						logger.warn(ex.getMessage());
						// Interrupted while waiting on a full queue, so the listener stops.
						break;
					}
				}
			} catch (IOException ex) {
				logger.warn(ex.getMessage());
			} finally {
				if(logger.isDebugEnabled()) {
					logger.debug("=====END ClustDataListener==============");
				}
				// Closes the socket on exit unless stopCluster has already closed it.
				if(socket != null && !socket.isClosed()) {
					try {
						socket.close();
					} catch(Exception ignored) {
					}
				}
			}
		}
		
		private DatagramPacket receive(DatagramSocket socket) throws IOException {
			// Each packet gets a new buffer, because the array itself is queued and must not be
			// overwritten by the next receive.
			byte[] buffer = new byte[maxPacketLength];
			DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
			socket.receive(packet);
			return packet;
		}
		
	}
	
	/**
	 * 수신한 클러스터 데이터를 처리한다.
	 */
	public class ProcessReceivedData implements Runnable {
		@Override
		public void run() {
			try {
				while (true) {
					final byte[] data = receivedDataQueue.take();
					InputStream inStream = null;
					DataInputStream dataIn = null;
					try {
						inStream = new ByteArrayInputStream(data);

						dataIn = new DataInputStream(inStream);
						
						
						// Peeks the type id, then reset returns to offset 0 of the byte-array
						// source, so readExternal starts again from the type id it reads itself.
						dataIn.mark(0);
						int typeId = dataIn.readInt();
						dataIn.reset();
						
						Class<? extends ClusteringData> clstDataClass = typeMap.get(typeId);
						// Data of an unknown type is logged and dropped.
						if(clstDataClass == null) {
							logger.error("not support type id!(type id:" + typeId + ")");
							continue;
						}
						ClusteringData clstData = clstDataClass.newInstance();
						clstData.readExternal(dataIn);

						callReceivedListener(clstData);
						
					} catch(Exception ex) {
						// A decode or instantiation error drops only this message, and the loop
						// continues.
						logger.error(ex.getMessage());
					} finally {
						IOUtils.closeQuietly(dataIn);
					}
				}
			} catch(InterruptedException ex) {
				// An interrupt from stopCluster ends the processing loop.
				logger.error(ex.getMessage());
			}
		}
		
	}
	
	/**
	 * 클러스터로 데이터를 전송한다.
	 */
	public class ProcessSendClustData implements Runnable {
		@Override
		public void run() {
			try {
				while (true) {
					final ClusteringData clstData = sendDataQueue.take();
					
					final int typeId = clstData.getTypeId();
					List<ClustServerInfo> clstSvrList = clstServerInfoMap.get(typeId);
					// Data with no servers registered for its type is discarded.
					if(clstSvrList == null || clstSvrList.isEmpty()) {
						logger.warn("no registered clust server information!(type id:" + typeId + ")");
						continue;
					}
					
					ByteArrayOutputStream outStream = null;
					DataOutputStream dataOut = null;
					try {
						outStream = new ByteArrayOutputStream();
						dataOut = new DataOutputStream(outStream);
						// Serialized once; the same byte array is shared by every server's send
						// task.
						clstData.writeExternal(dataOut);
						dataOut.flush();
						byte[] dataBytes = outStream.toByteArray();
						
						// One task per server, so sends run in parallel and a failure is logged
						// for that server only.
						for(ClustServerInfo svrInfo : clstSvrList) {
							final Runnable runnable = new SendToClustServerRunnable(svrInfo, dataBytes);

							executor.execute(runnable);
						}
					} catch(Exception ex) {
						logger.warn("", ex);
					} finally {
						IOUtils.closeQuietly(dataOut);
					}
				}
			} catch(InterruptedException ex) {
				logger.warn("", ex);
			}
		}
		
	}
	
	private final byte[] connCheckTypeData;
	
	/**
	 * 클러스터로 데이터를 전송한다. 
	 */
	public class SendToClustServerRunnable implements Runnable {
		private final byte[] sendData;
		private final ClustServerInfo serverInfo;
		
		public SendToClustServerRunnable(ClustServerInfo serverInfo, byte[] sendData) {
			super();
			this.serverInfo = serverInfo;
			this.sendData = sendData;
		}

		@Override
		public void run() {
			try {
				// The host name is resolved on every send.
				DatagramPacket packet = new DatagramPacket(sendData, sendData.length, InetAddress.getByName(serverInfo.getIp()), serverInfo.getPort());
				sendSocket.send(packet);
				
			} catch(Exception ex) {
				logger.error("SendToClustServerRunnable:" + serverInfo, ex);
			}
		}
		
	}
	
	private DatagramSocket sendSocket;
	private volatile DatagramSocket listenSocket;
	
	/**
	 * Spring 프레임워크의 초기화를 위한 callback 메소드.
	 * Spring 프레임워크 초기화시, 본 메소드가 호출된다.
	 */
	public void afterPropertiesSet() throws Exception {
		// Spring calls this after the setters, so the maps are in place before the loops start.
		startCluster();
	}

	@Override
	public boolean existDeadCluster(int clstTypeId) {
		List<ClustServerInfo> clstSvrList = clstServerInfoMap.get(clstTypeId);
		// A type with no registered servers counts as having a dead server.
		if(clstSvrList == null || clstSvrList.isEmpty()) {
			logger.warn("no registered clust server information!(type id:" + clstTypeId + ")");
			return true;
		}

		for(ClustServerInfo svrInfo : clstSvrList) {
			// Stops at the first server that fails the probe; for example, with three servers and
			// the second failing, the third is not probed.
			if(!NetworkUtil.isUdpConnected(svrInfo.getIp(), svrInfo.getPort(), connCheckTypeData)) {
				return true;
			}
		}
		
		return false;
	}

	@Override
	public void onApplicationEvent(ContextClosedEvent event) {
		stopCluster();
	}
	
}
