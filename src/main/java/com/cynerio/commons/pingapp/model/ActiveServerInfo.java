/*
 * Immutable pair of a server's IP string and port, set in the constructor and printed by
 * toString(). Equality stays object identity because equals is not overridden.
 */
package com.cynerio.commons.pingapp.model;

/**
 * Activeサーバー情報.
 */
public class ActiveServerInfo {

    /** ip */
    private final String ip;

    /** port */
    private final int port;

    /**
     * Activeサーバー情報を生成します.
     * 
     * @param ip ip
     * @param port port
     */
    public ActiveServerInfo(String ip, int port) {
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
        return "ActiveServerInfo[ip=" + ip + ", port=" + port + "]";
    }
}
