/*
 * Immutable pair of a peer's IP string and port, both set once in the constructor, with toString()
 * showing the two fields.
 */
package com.cynerio.commons.clustering;

/**
 * 클러스터 서버(peer) 정보.
 */
public class ClustServerInfo {
	private final String ip;
	private final int port;

	public ClustServerInfo(String ip, int port) {
		this.ip = ip;
		this.port = port;
	}

	public String getIp() {
		return ip;
	}

	public int getPort() {
		return port;
	}

	@Override
	public String toString() {
		return "ClustServerInfo[ip=" + ip + ", port=" + port + "]";
	}
}
