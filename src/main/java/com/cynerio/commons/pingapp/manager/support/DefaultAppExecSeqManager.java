/*
 * Spring-managed sequence manager that checks the app-ping settings, works out this server's
 * activeIndex and starts the inherited monitor. It also publishes itself through a static
 * instance. afterPropertiesSet runs validation and the monitor start once, and a
 * ContextClosedEvent stops the monitor and clears the instance so a later context can start again.
 */
package com.cynerio.commons.pingapp.manager.support;

import com.cynerio.commons.pingapp.manager.AppExecSeqManager;
import com.cynerio.commons.util.StringUtil;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ContextClosedEvent;

public class DefaultAppExecSeqManager extends AppExecSeqManager implements
    InitializingBean, ApplicationListener<ContextClosedEvent> {

  private final Logger logger = LogManager.getLogger(getClass());
  
  /**
   * Shared across contexts; while it is non-null, newly initialized beans replace it without
   * starting their own monitor.
   */
  private static AppExecSeqManager instance;
  
  public static AppExecSeqManager getInstance() {
    return instance;
  }
  
  private boolean useHostname;
  
  private String hostnames;

  public void setUseHostname(boolean useHostname) {
    this.useHostname = useHostname;
  }
  
  public void setHostnames(String hostnames) {
    this.hostnames = hostnames;
  }

  @Override
  public void afterPropertiesSet() throws Exception {
    // Only the first bean to initialize starts monitoring; later beans just become the published
    // instance.
    if (instance == null) {
      startMonitor();
    }
    
    instance = this;
  }

  private void validateFields() throws UnknownHostException {

    if (logger.isDebugEnabled()) {
      logger.debug("useAppPing:" + this.useAppPing);
    }
    
    // With app ping off, no further checks run and no index is needed.
    if (!this.useAppPing) {
      instance = this;
      return;
    }

    if (StringUtils.isEmpty(this.activeServers)) {
      throw new RuntimeException("'app.ping.servers' is not defined.");
    }

    if (logger.isDebugEnabled()) {
      logger.debug("useHostname:" + this.useHostname);
    }
    
    if (useHostname) {
      if (StringUtils.isEmpty(this.hostnames)) {
        throw new RuntimeException("'app.ping.hostnames' is not defined.(app.ping.hostname.use=true)");
      }
      
      List<String> hostnameList = StringUtil.doTokenize(this.hostnames, ',');
      String hostName = InetAddress.getLocalHost().getHostName();
      if (logger.isDebugEnabled()) {
        logger.debug("server hostName:" + hostName);
      }
      
      // List.indexOf uses exact, case-sensitive equality. For example, if the tokens are [web1,
      // web2] and the local host name is web2, activeIndex becomes 1.
      activeIndex = hostnameList.indexOf(hostName);
      
      if (activeIndex < 0) {
        throw new RuntimeException("this server hostName is not on the hostname list.");
      }
    } else {
      // Without hostname mode, activeIndex must already hold a non-negative value from
      // configuration.
      if (activeIndex < 0) {
        throw new RuntimeException("'app.ping.server.index' is not defined.");
      }
    }
  }
  
  @Override
  public void startMonitor() {
    try {
      validateFields();
      if (logger.isDebugEnabled()) {
        logger.debug("use application ping:" + this.useAppPing);
      }
      if (this.useAppPing) {
        this.initAppActiveMgr();
        super.startMonitor();
      }
    } catch(Exception e) {
      // Both validation failures and monitor start failures surface as an unchecked exception,
      // which aborts bean initialization.
      throw new RuntimeException(e);
    }
  }

  @Override
  public void onApplicationEvent(ContextClosedEvent event) {
    super.stopMonitor();
    // Clearing the instance lets the next initialized bean start a fresh monitor.
    instance = null;
  }
}
