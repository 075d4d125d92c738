package com.cynerio.commons.clustering;

/**
 * receivedData runs on a pooled thread, so calls for one type may overlap.
 */
public interface ClustReceivedDataListener {
	
	/**
	 * Cluster 데이터(message)를 전송받을 메소드
	 * @param data
	 */
	public void receivedData(ClusteringData data);

	/**
	 * Cluster 데이터 전송 객체를 주입한다.
	 * @param sender Clustering Data Sender 객체
	 */
	public void setClustDataSender(ClustDataSender sender);
	
}
