/*
 * Turns a comma-separated list of "ip:port" entries into a list of ActiveServerInfo objects in the
 * same order as the text, so each list position matches the server index the manager uses.
 */
package com.cynerio.commons.pingapp.factory;

import com.cynerio.commons.pingapp.model.ActiveServerInfo;
import com.cynerio.commons.util.NumberUtil;
import com.cynerio.commons.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * ActiveServerInfo生成用ファクトリクラス
 */
public class ActiveServerInfoFactory {
    /** server情報を区切るセパレータ */
    private static final char ServerSeparator = ',';

    /** port情報を区切るセパレータ */
    private static final char PortSeparator = ':';

    /**
     * サーバー情報のリストを生成します.
     * 
     * @param svrInfos サーバー情報(","区切りで"ip:port"が記載されているもの)
     * @return サーバー情報のリスト
     */
    public static List<ActiveServerInfo> createActiveServerInfoList(String svrInfos) {
        List<String> serverInfos = StringUtil.doTokenize(svrInfos, ServerSeparator);
        String ip = null;
        int port = 0;
        List<ActiveServerInfo> resultList = new ArrayList<ActiveServerInfo>();

        for (String serverInfo : serverInfos) {
            int index = serverInfo.indexOf(PortSeparator);
            if (index < 0) {
                throw new RuntimeException("server information is not corent.(serverInfo:" + serverInfo + ")");
            }
            ip = serverInfo.substring(0, index);
            port = NumberUtil.atoi(serverInfo.substring(index + 1));

            resultList.add(new ActiveServerInfo(ip, port));
        }
        return resultList;
    }
}
