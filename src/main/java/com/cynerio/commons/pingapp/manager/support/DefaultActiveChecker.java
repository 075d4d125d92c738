/*
 * Decides whether this node may become active by tracking the newest activity time reported by a
 * server and how long ago it was. setActiveSvrData moves lastActiveTime forward, start resets it
 * to now, and checkCanActive recomputes canActive, which isCanActive then returns until the next
 * check or setCanActive call.
 */
package com.cynerio.commons.pingapp.manager.support;

import com.cynerio.commons.pingapp.manager.AppActiveChecker;
import com.cynerio.commons.pingapp.model.ActiveResVO;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DefaultActiveChecker implements AppActiveChecker {

  private final Logger logger = LogManager.getLogger(DefaultActiveChecker.class);

  /**
   * The 600000 ms initializer is always replaced by the constructor argument.
   */
  protected long recoveryTime = 600000; //ms

  protected long lastActiveTime = System.currentTimeMillis();

  protected boolean canActive = true;

  public DefaultActiveChecker(long recoveryTime) {
    this.recoveryTime = recoveryTime;
  }
  
  @Override
  public boolean isCanActive() {
    return this.canActive;
  }

  @Override
  public boolean setActiveSvrData(ActiveResVO serverData) {
    // Expects the response data to be a Long in epoch milliseconds; any other type throws
    // ClassCastException. Equal or older times are ignored and return false.
    long serverTime = (Long) serverData.getData();
    if (serverTime > this.lastActiveTime) {
      this.lastActiveTime = serverTime;
      return true;
    } else {
      return false;
    }
  }

  @Override
  public void checkCanActive() {
    if (logger.isDebugEnabled()) {
      logger.debug("current time:" + System.currentTimeMillis() + ", last active time:" + lastActiveTime);
    }
    
    // Strictly greater: with recoveryTime 600000 and lastActiveTime 1,000,000, a check at
    // 1,700,000 gives 700,000 > 600,000, so canActive is true, while a check at 1,600,000 gives
    // false.
    canActive = (System.currentTimeMillis() - lastActiveTime) > recoveryTime;
  }

  @Override
  public void start() {
    lastActiveTime = System.currentTimeMillis();
  }

  @Override
  public void setCanActive(boolean canActive) {
    this.canActive = canActive;
  }
}
