package com.cynerio.commons.clustering;

/**
 * Implemented by ClusterManager, which hands itself to every registered listener.
 */
public interface ClustDataSender {
	
	/**
	 * Cluster 데이터를 전송한다.
	 * @param data
	 * @throws InterruptedException
	 */
	public void sendClustData(ClusteringData data) throws InterruptedException;

	/**
	 * 데드서버 여부를 리턴한다.
	 * @return 데드서버가 있다면 true, 아니라면 false
	 */
	public boolean existDeadCluster(int clstTypeId);
	
}
