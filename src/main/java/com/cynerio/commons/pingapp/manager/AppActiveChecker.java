package com.cynerio.commons.pingapp.manager;

import com.cynerio.commons.pingapp.model.ActiveResVO;

/**
 * Active状態確認クラス.
 */
public interface AppActiveChecker {

    /**
     * Active状態かを返します.
     * 
     * @return true：Active状態、false：Active状態ではない
     */
    boolean isCanActive();

    /**
     * active状態否判断用のserver時刻を設定します.
     * 
     * @param resVo プロトコル
     * @return true：server時刻の設定に成功、false： server時刻の設定に失敗
     */
    boolean setActiveSvrData(ActiveResVO resVo);

    /**
     * Active状態化判断を行います.
     */
    void checkCanActive();

    /**
     * 監視を開始します.
     */
    void start();

    /**
     * Active状態化否かを設定します.
     * 
     * @param canActive true：Active状態化、false：Active状態ない
     */
    void setCanActive(boolean canActive);

}
