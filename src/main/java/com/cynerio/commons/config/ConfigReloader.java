/*
 * Polls a DAO every interval seconds for the latest modification time of each configuration key
 * and calls refresh on the components under any key whose time has grown. Components come from one
 * of two maps, either one component per key or a list per key, and setting both throws.
 * afterPropertiesSet takes the DAO from the context, checks that a map is set and starts a single
 * daemon ConfigMonitor thread, which a context close interrupts. The monitor first records a
 * baseline time per key and loads any component not yet loaded, then compares times each round.
 */
package com.cynerio.commons.config;

import com.cynerio.commons.config.dao.ConfigModDao;
import com.cynerio.commons.config.model.ConfigModInfo;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ContextClosedEvent;

public class ConfigReloader implements ApplicationContextAware, InitializingBean, ApplicationListener<ContextClosedEvent> {
	
	public class ConfigMonitor implements Runnable {
		/**
		 * Baseline modification time per key; only keys present at startup are checked, since each
		 * round walks this map alone.
		 */
		private Map<String, LongWrap> modTimeMap = new HashMap<String, LongWrap>();
		private long interval;
		
		public ConfigMonitor() {
			// For example, the default 10 becomes 10000 ms; the value is read once here, so
			// setInterval after start does not change a running monitor.
			this.interval = 1000L * ConfigReloader.this.interval;		// 설정값이 초단위이므로, 밀리 세컨드로 변환.
		}

		@Override
		public void run() {
			resetModTimeMap();
			
			while(true) {
			    try{
			    	// An interrupt from stop ends the loop here; an interrupt during a poll round
			    	// leaves the flag set, so the next sleep throws at once.
			    	Thread.sleep(interval);
				} catch (InterruptedException ex){
					// Monitor stop
					break;
			    }
			    
			    try {
					Map<String, ConfigModInfo> newConfModMap = searchConfModMap();
					Iterator<Entry<String, LongWrap>> itr = modTimeMap.entrySet().iterator();
					while(itr.hasNext()) {
						Entry<String, LongWrap> entry = itr.next();
						String confKey = entry.getKey();
						LongWrap modTime = entry.getValue();
						ConfigModInfo confModInfo;
						
						// A key missing from the DAO result counts as 1, so it triggers a refresh
						// only if its stored time is below 1.
						long newModTime = 1L;
						confModInfo = newConfModMap.get(confKey);
						if(confModInfo != null) {
							newModTime = confModInfo.getModTime().getTime();
						}

						// The stored time is updated only after the refreshes succeed; if one
						// throws, the key stays older and all its components, including list
						// members already refreshed, are refreshed again next round.
						if(modTime.getValue() < newModTime) {
							if(confMap != null) {
								confMap.get(confKey).refresh();         // confMap 의 key 는 confType 과 같다.
							} else {
								List<ConfigReloadable> list = confListMap.get(confKey);
								
								for(ConfigReloadable configReloadable : list) {
									configReloadable.refresh();			// 설정값이 변경되었다면  refresh
								}	
							}
							modTime.setValue(newModTime);			// 마지막 변경 시간 저장
                        }
					}

				} catch(Exception ex) {
					// Errors are logged and the monitor keeps polling.
					logger.error("fail to reload config!", ex);
				}
			}
		}
		
		private void resetModTimeMap() {
			modTimeMap.clear();

			if(confMap != null) {
				Map<String, ConfigModInfo> newConfModMap = searchConfModMap();	// ConfigModDao 의 getConfigModInfoList() 로 가져오는 config <소스타입, 마지막 수정시간> 정보...
				Iterator<Entry<String, ConfigReloadable>> itr = confMap.entrySet().iterator();
				while(itr.hasNext()) {
					Entry<String, ConfigReloadable> entry = itr.next();
					String key = entry.getKey();
					ConfigReloadable confReloadable = entry.getValue();
					long newModTime = 1L;
					ConfigModInfo confModInfo = newConfModMap.get(key);
					if(confModInfo != null) {
						newModTime = confModInfo.getModTime().getTime();
					}

					// At startup, only components not yet loaded are refreshed; the recorded
					// baseline stops an unchanged key from refreshing again in the first round.
					if(!confReloadable.isLoaded()) {
						confReloadable.refresh();
					}
					
					modTimeMap.put(key, new LongWrap(newModTime));		// 기준 수정시간을 set해둠
				}

			} else if(confListMap != null) {
				Map<String, ConfigModInfo> newConfModMap = searchConfModMap();
				Iterator<Entry<String, List<ConfigReloadable>>> itr = confListMap.entrySet().iterator();
				while(itr.hasNext()) {
					Entry<String, List<ConfigReloadable>> entry = itr.next();
					String key = entry.getKey();
					List<ConfigReloadable> confReloadableList = entry.getValue();
					long newModTime = 1L;
					ConfigModInfo confModInfo = newConfModMap.get(key);
					if(confModInfo != null) {
						newModTime = confModInfo.getModTime().getTime();
					}
					
					for(ConfigReloadable confReloadable : confReloadableList) {
						if(!confReloadable.isLoaded()) {
							confReloadable.refresh();
						}
					}
					
					modTimeMap.put(key, new LongWrap(newModTime));
				}
			}
		}
		
	}
	
	/**
	 * Mutable holder, so a key's time can be updated in place while iterating modTimeMap's
	 * entries.
	 */
	public class LongWrap {
		private long value = 0;
		
		public LongWrap(long value) {
			this.value = value;
		}
		
		public long getValue() {
			return value;
		}
		public void setValue(long value) {
			this.value = value;
		}
		
	}
	
	private static final Logger logger = LogManager.getLogger(ConfigReloader.class);
	
	private final int DEFAULT_INTERVAL = 10;				// default 주기를 10초
	
	private ConfigModDao configModDao;
	private Map<String, ConfigReloadable> confMap;			// 리로딩 가능한 콤포넌트...
	private Map<String, List<ConfigReloadable>> confListMap;
	private Thread daemonThread;
	private int interval = DEFAULT_INTERVAL;
	private ApplicationContext applicationContext;
	
	@Override
	public void afterPropertiesSet() throws Exception {
		// The first ConfigModDao bean in the context replaces any DAO given through
		// setConfigModDao; with no such bean, next() throws and startup fails.
		configModDao = applicationContext.getBeansOfType(ConfigModDao.class).values().iterator().next();

		// One of the two maps must be set before the monitor starts.
		if(confMap == null && confListMap == null) {
			throw new RuntimeException("ConfigReloadable Map이 구성되어 있지 않습니다.");
		}

		start();
	}
	
	public void setConfigModDao(ConfigModDao configModDao) {
		this.configModDao = configModDao;
	}

	public void setConfMap(Map<String, ConfigReloadable> confMap) {
		// Whichever map is set second throws, so only one mode is active.
		if(this.confListMap != null) {
			throw new RuntimeException("ConfigReloadable List Map과 동시에 사용할 수 없습니다.");
		}
		this.confMap = confMap;
	}

	public void setConfListMap(Map<String, List<ConfigReloadable>> confListMap) {
		if(this.confMap != null) {
			throw new RuntimeException("ConfigReloadable Map과 동시에 사용할 수 없습니다.");
		}
		this.confListMap = confListMap;
	}

	public void setInterval(int interval) {
		this.interval = interval;
	}

	public synchronized void start() {
		// Does nothing while a thread is running; stop clears the field so start can create a new
		// thread.
		if (daemonThread == null) {
			daemonThread = new Thread(new ConfigMonitor());
			daemonThread.setDaemon(true);			// VM 관리 대상에서 제외하기 위해서...Thread 를 Daemon 으로 설정함.
			daemonThread.start();
			
		}
	}

	public synchronized void stop() {
		if (daemonThread != null) {
			// The interrupt wakes the monitor's sleep, which ends its loop.
			daemonThread.interrupt();
			daemonThread = null;
		}
	}
	
	private Map<String, ConfigModInfo> convertToMap(List<ConfigModInfo> modInfoList) {
		Map<String, ConfigModInfo> map = new HashMap<String, ConfigModInfo>();
		if(modInfoList != null) {
			for(ConfigModInfo confModInfo : modInfoList) {
				// Keyed by conf type; a later entry with the same type replaces an earlier one.
				map.put(confModInfo.getConfType(), confModInfo);
			}
		}
		
		return map;
	}
	
	/**
	 * 설정 정보의 최신 수정 시간을 confType 별로 가지고 있는 Map을 가져온다.
	 */
	private Map<String, ConfigModInfo> searchConfModMap() {
		List<ConfigModInfo> modInfoList = null;
		
		try {
			modInfoList = configModDao.getConfigModInfoList();	// config <소스타입, 마지막 수정시간> 정보 가져오기
			
		} catch(Exception ex) {
			// A DAO failure yields an empty map, so every key reads 1 that round and none
			// refreshes unless its stored time is below 1.
			logger.error(ex);
		}
		
		return convertToMap(modInfoList);
	}

	@Override
	public void setApplicationContext(ApplicationContext context) throws BeansException {
		this.applicationContext = context;
	}

	@Override
	public void onApplicationEvent(ContextClosedEvent event) {
		stop();
	}
	
}
