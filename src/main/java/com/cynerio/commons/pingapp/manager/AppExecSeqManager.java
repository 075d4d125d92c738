/*
 * Configures and owns one AppActiveManager for a redundant application. Callers set the server
 * list text, this server's index and the check interval in seconds, and may supply a checker and a
 * protocol factory. They then call initAppActiveMgr, which fills in defaults and builds the
 * manager, and after that startMonitor. isCanActive reports the manager's answer, or true while no
 * manager exists. stopMonitor stops and discards the manager, so initAppActiveMgr must run again
 * before the next start.
 */
package com.cynerio.commons.pingapp.manager;

import com.cynerio.commons.pingapp.factory.ActiveServerInfoFactory;
import com.cynerio.commons.pingapp.factory.ActiveTransFactory;
import com.cynerio.commons.pingapp.factory.support.DefaultActiveTransFactory;
import com.cynerio.commons.pingapp.manager.support.DefaultActiveChecker;
import com.cynerio.commons.pingapp.model.ActiveServerInfo;

import java.util.List;

/**
 * アプリ冗長化manager。
 */
public class AppExecSeqManager {

    /** サーバーstart済み flag */
    protected boolean started = false;

    /** 使用 Application APi(フェイルオーバー、フェイルバック、ダウングレード運転) */
    protected boolean useAppPing = true;

    /**
     * 機能回復時間設定(ミリ秒) - 0: 回復しない。 - それ以外：指定時間後
     */
    protected long recoveryTime = 5 * 60 * 1000L;

    /**
     * ACTIVE状態サーバー情報。 (","区切りで"ip:port"が記載されているもの)
     */
    protected String activeServers;

    /**
     * Active間隔時間(秒)
     */
    protected long checkInterval = 5;

    /**
     * ACTIVE状態サーバー設定情報内、自身のserverの[0-N]位置。
     */
    protected int activeIndex = -1;

    /** Activeサーバートランザクション管理クラス */
    protected AppActiveManager appActiveMgr;

    /**
     * Active状態確認インターフェース。
     */
    protected AppActiveChecker activeChecker;

    /**
     * プロトコルファクトリ。
     */
    protected ActiveTransFactory transFactory;

    /**
     * 使用 Application APi(フェイルオーバー、フェイルバック、ダウングレード運転)設定。
     * 
     * @param useAppPing 設定値
     */
    public void setUseAppPing(boolean useAppPing) {
        this.useAppPing = useAppPing;
    }

    /**
     * 機能回復時間設定。
     * 
     * @param recoveryTime 機能回復時間(ミリ秒)
     */
    public void setRecoveryTime(long recoveryTime) {
        this.recoveryTime = recoveryTime;
    }

    /**
     * ACTIVE状態サーバー情報設定。
     * 
     * @param activeServers ","区切りで"ip:port"
     */
    public void setActiveServers(String activeServers) {
        this.activeServers = activeServers;
    }

    /**
     * Active間隔時間設定。
     * 
     * @param checkInterval 時間間隔(秒)
     */
    public void setCheckInterval(long checkInterval) {
        // Kept in seconds; initAppActiveMgr passes it on, and the manager converts it to
        // milliseconds.
        this.checkInterval = checkInterval;
    }

    /**
     * Active状態判断情報設定。
     * 
     * @param activeIndex 自身のserverの[0-N]位置
     */
    public void setActiveIndex(int activeIndex) {
        // Starts at -1 and is passed to the manager unchanged, where it selects this server's
        // entry in the list parsed from activeServers.
        this.activeIndex = activeIndex;
    }

    /**
     * Active確認インターフェースを設定。
     * 
     * @param activeChecker Active確認インターフェース
     */
    public void setActiveChecker(AppActiveChecker activeChecker) {
        this.activeChecker = activeChecker;
    }

    /**
     * プロトコルファクトリを設定。
     * 
     * @param transFactory プロトコルファクトリ
     */
    public void setTransFactory(ActiveTransFactory transFactory) {
        this.transFactory = transFactory;
    }


    /**
     * Active状態を取得します.
     * @return true：Activeに動作を許可、false：Activeに動作を許可しません
     */
    public final boolean isCanActive() {
        // With no manager, before initAppActiveMgr or after stopMonitor, the application is
        // allowed to act as active.
        if (appActiveMgr == null) {
            return true;
        }
        return appActiveMgr.isCanActive();
    }


    /**
     * Active状態確認インターフェースを取得。
     * 
     * @return Active状態確認インターフェース
     */
    public AppActiveChecker getAppActiveChecker() {
        return activeChecker;
    }

    /**
     * Activeマネージャーを初期化します。
     */
    protected final void initAppActiveMgr() {
        // Only fills in defaults for what the setters left null; the default checker receives
        // recoveryTime.
        if (activeChecker == null) {
            // デフォルト Active状態確認インターフェース生成
            this.activeChecker = new DefaultActiveChecker(recoveryTime);
        }

        if (transFactory == null) {
            // デフォルトプロトコルファクトリ生成
            transFactory = new DefaultActiveTransFactory();
        }

        // Setter values are copied into the manager here, so changes made after initAppActiveMgr
        // do not reach the manager already built.
        AppActiveManager appActive = new AppActiveManager(activeChecker, transFactory);

        // ACTIVE状態サーバー情報リストを生成。
        List<ActiveServerInfo> serverInfoList = ActiveServerInfoFactory.createActiveServerInfoList(activeServers);

        appActive.setActiveIndex(activeIndex);
        appActive.setActiveServerList(serverInfoList);
        appActive.setClientCheckInterval(checkInterval);

        // The field is assigned last, so a parse failure in activeServers leaves any previous
        // manager in place.
        this.appActiveMgr = appActive;
    }

    /**
     * Active監視開始。
     */
    public void startMonitor() {
        // A second start without a stop throws; started is set only after the manager starts
        // without throwing, so a failed start can be retried, and appActiveMgr must already exist
        // from initAppActiveMgr.
        if (started) {
            throw new RuntimeException("activeChecker has started already!");
        }
        appActiveMgr.startMonitor();
        started = true;
    }

    /**
     * Active監視停止。
     */
    public void stopMonitor() {
        // Stopping before any initialization does nothing.
        if (appActiveMgr == null) {
            return;
        }
        appActiveMgr.stopMonitor();

        // Clearing the manager makes isCanActive report true again; initAppActiveMgr and
        // startMonitor start monitoring again.
        appActiveMgr = null;
        started = false;
    }
}
