/*
 * Decides whether an IPv4 address is allowed by checking it in this order: loopback addresses, a
 * fixed allow list parsed from a comma-separated property, then a block map and an allow map
 * loaded from AccessIpService. afterPropertiesSet finds the service if none was injected, parses
 * the fixed ranges and loads the maps, while refresh reloads only the maps. Each range is stored
 * as the text up to the last dot plus start and end values for the last octet. Lookups take the
 * read lock and reloads take the write lock, so a reader sees either the old maps or the new ones,
 * never a half-filled map.
 */
package com.cynerio.commons.security.accessip.impl;

import com.cynerio.commons.config.ConfigReloadable;
import com.cynerio.commons.security.accessip.AccessIpManager;
import com.cynerio.commons.security.accessip.AccessIpService;
import com.cynerio.commons.security.accessip.model.AccessIpVO;
import com.cynerio.commons.util.NumberUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

public class MultiAccessIpManager implements AccessIpManager, ConfigReloadable, InitializingBean, ApplicationContextAware {
	/**
	 * Accepts four dot-separated octets from 0 to 255, including one- or two-digit forms such as
	 * 01. Values like 256 fail, and IPv6 text never matches.
	 */
	private final String IpRegex = "^((1\\d{2}|25[0-5]|2[0-4][0-9]|\\d{1,2})\\.){3}(1\\d{2}|25[0-5]|2[0-4][0-9]|\\d{1,2})$";
	/**
	 * The IPv4 loopback and the full IPv6 loopback form. They are accepted before the regex and
	 * before any allow or block range is checked.
	 */
	private static final Set<String> localIpSet = new HashSet<String>();
	static {
		localIpSet.add("127.0.0.1");
		localIpSet.add("0:0:0:0:0:0:0:1");
	}
	
	private final Logger logger = LogManager.getLogger(MultiAccessIpManager.class);
	private ApplicationContext ctx;
	/**
	 * Set in init's finally block, so it is true even after a failed load. afterPropertiesSet then
	 * skips parsing and loading for a bean that is already loaded.
	 */
	private boolean loaded = false;
	
	private AccessIpService accessIpService;
	/**
	 * When true, subnet records are turned into their network and broadcast bounds. When false,
	 * the record's getStartIp and getEndIp are used instead.
	 */
	private boolean containNetworkIp = true;
	
	/**
	 * Keyed by prefix + start + "~" + end, so records that give identical ranges collapse into one
	 * entry.
	 */
	private Map<String, IpRange> ipAllowMap = new Hashtable<>();
	private Map<String, IpRange> ipBlockMap = new Hashtable<>();
	
	/**
	 * Comma-separated entries, each a bare IP, IP/mask or IP~end, which initFixedAllowList parses.
	 */
	private String fixedAllowRanges = "";
	/**
	 * Stays null until a non-empty fixedAllowRanges is parsed; isInRange and printInfo both check
	 * for null.
	 */
	private List<IpRange> fixedAllowList = null;
	
	private final ReadWriteLock lock = new ReentrantReadWriteLock();
    private final Lock readLock = lock.readLock();
    private final Lock writeLock = lock.writeLock();
	
	
	
	/**
	 * @param fixedAllowRanges the fixedAllowRanges to set
	 */
	public void setFixedAllowRanges(String fixedAllowRanges) {
		this.fixedAllowRanges = fixedAllowRanges;
	}


	/**
	 * @param accessIpService the accessIpService to set
	 */
	public void setAccessIpService(AccessIpService accessIpService) {
		this.accessIpService = accessIpService;
	}


	/**
	 * @param containNetworkIp the containNetworkIp to set
	 */
	public void setContainNetworkIp(boolean containNetworkIp) {
		this.containNetworkIp = containNetworkIp;
	}


	/**
	 * @see com.cynerio.commons.security.accessip.AccessIpManager#isInRange(java.lang.String)
	 */
	@Override
	public boolean isInRange(String address) {
		// Runs before the null test; HashSet.contains(null) returns false, so a null address falls
		// through to the next check.
		if(localIpSet.contains(address)) {
			return true;
		}
		
		// Anything that is not dotted IPv4 is rejected here without taking the lock, including
		// every IPv6 address except the loopback form.
		if(address == null || !address.matches(IpRegex)) {
			return false;
		}
		
		
		readLock.lock();
		try {
			{
				// Fixed ranges are checked before the block map, so an address that is in both is
				// allowed.
				if(fixedAllowList != null) {
					for(IpRange ipRange : fixedAllowList) {
						if(address.startsWith(ipRange.getPrefixIp())) {
							int endIpNum = NumberUtil.atoi(address.substring(address.lastIndexOf('.')+1));
							if(ipRange.getStart() <= endIpNum && endIpNum <= ipRange.getEnd()) {
								return true;
							}
						}
					}
				}
			}
			
			// Block ranges are checked before allow ranges, so a block overrides an overlapping
			// allow range.
			if(!ipBlockMap.isEmpty()) {
				Collection<IpRange> ipRangeList = ipBlockMap.values();
				for(IpRange ipRange : ipRangeList) {
					if(address.startsWith(ipRange.getPrefixIp())) {
						int endIpNum = NumberUtil.atoi(address.substring(address.lastIndexOf('.')+1));
						if(ipRange.getStart() <= endIpNum && endIpNum <= ipRange.getEnd()) {
							return false;
						}
					}
				}
			}
			
			// Once any allow range exists, only addresses inside one of them pass.
			if(!ipAllowMap.isEmpty()) {
				Collection<IpRange> ipRangeList = ipAllowMap.values();
				for(IpRange ipRange : ipRangeList) {
					if(address.startsWith(ipRange.getPrefixIp())) {
						int endIpNum = NumberUtil.atoi(address.substring(address.lastIndexOf('.')+1));
						if(ipRange.getStart() <= endIpNum && endIpNum <= ipRange.getEnd()) {
							return true;
						}
					}
				}
				return false;
			}
			// With no allow ranges loaded, every valid IPv4 address that is not blocked is
			// allowed, for example when the service returns an empty list.
			return true;
		}finally {
			readLock.unlock();
		}
	}

				
	/**
	 * @see com.cynerio.commons.config.ConfigReloadable#refresh()
	 */
	@Override
	public void refresh() {
		// Reloads only the service-backed maps; the fixed ranges are parsed once, in
		// afterPropertiesSet.
		init();
	}
	
	private void init() {
		writeLock.lock();
		try {
			// Called inside the write lock, so lookups wait for the service. The maps are cleared
			// only after it returns, so a throwing call leaves the old maps in place.
			List<AccessIpVO> accessIpList = accessIpService.searchAccessIpAll();
			ipAllowMap.clear();
			ipBlockMap.clear();
			
			for(AccessIpVO accessIp : accessIpList) {
				if(accessIp.validate()) {
					IpRange ipRange = this.getIpRange(accessIp);
					String key = ipRange.prefixIp + ipRange.start + "~" + ipRange.end;
					
					// Only an access flag of N, in any case, blocks; any other value, including
					// null, allows.
					if("N".equalsIgnoreCase(accessIp.getAccessYn())) {
						ipBlockMap.put(key, ipRange);
					} else {
						ipAllowMap.put(key, ipRange);
					}
				} else {
					logger.warn("invalidate AccessIp:" + accessIp);
				}
			}		
		}finally {
			loaded = true;
			writeLock.unlock();
			// Runs after the lock is released, so the logging does not hold up readers.
			printInfo();
		}
	}
	

	private void printInfo() {
		if(logger.isInfoEnabled()) {
			logger.info("===== Fixed Allow Access IP Range List =====");
			if(fixedAllowList != null) {
				for(IpRange ipRange : fixedAllowList) {
					logger.info(ipRange.prefixIp + ipRange.start + "~" + ipRange.end);
				}	
			}
			Set<String> rangeSet = ipAllowMap.keySet();
			logger.info("===== Allow Access IP Range List =====");
			for(String range : rangeSet) {
				logger.info(range);
			}
			logger.info("======================================");
			
			rangeSet = ipBlockMap.keySet();
			logger.info("===== Block Access IP Range List =====");
			for(String range : rangeSet) {
				logger.info(range);
			}
			logger.info("======================================");
		}
	}
	
	

	/**
	 * @see org.springframework.context.ApplicationContextAware#setApplicationContext(org.springframework.context.ApplicationContext)
	 */
	@Override
	public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
		this.ctx = applicationContext;
	}

	/**
	 * @see org.springframework.beans.factory.InitializingBean#afterPropertiesSet()
	 */
	@Override
	public void afterPropertiesSet() throws Exception {
		if(accessIpService == null) {
			// When no service was injected, takes the first AccessIpService bean in the context.
			// iterator().next() throws NoSuchElementException if there is none.
			accessIpService = ctx.getBeansOfType(AccessIpService.class).values().iterator().next();
		}
		if(!loaded) {
			// Parsed before refresh, so the printInfo call at the end of the load already lists
			// the fixed ranges.
			initFixedAllowList();
			this.refresh();
		}
		this.printProperties();
	}

	

	/**
	 * MultiAccessIpManager Variables and Properties print
	 */
	private void printProperties() {
		if(logger.isInfoEnabled()) {
			logger.info("==================================================================");
			logger.info("# MultiAccessIpManager Variables and Properties");
			logger.info("Fixed Allow Ranges\t\t: " + fixedAllowRanges);
			logger.info("==================================================================");
		}
	}


	/**
	 * @see com.cynerio.commons.config.ConfigReloadable#isLoaded()
	 */
	@Override
	public boolean isLoaded() {
		return loaded;
	}
	

	private void initFixedAllowList() {
		if(!StringUtils.isEmpty(fixedAllowRanges)) {	
			String[] tokens = fixedAllowRanges.split("[,]");
			List<IpRange> list = new ArrayList<IpRange>();
			for(String token : tokens) {
				String start = "";
				String end = null;
				String separator = null;
				int index = -1;
				if(((index = token.indexOf('/')) <= 0) && ((index = token.indexOf('~')) <= 0)) {
					separator = "~";
					start = token.trim();
				} else {
					start = token.substring(0, index).trim();
					separator = String.valueOf(token.charAt(index));
					end = token.substring(index+1).trim();
				}
				AccessIpVO accessIpVo = new AccessIpVO();
				accessIpVo.setAccessYn("Y");
				accessIpVo.setIp(start);
				accessIpVo.setDelimiter(separator);
				accessIpVo.setMask(end);
				
				// An invalid token is logged and skipped; the other tokens still load.
				if(accessIpVo.validate()) {
					list.add(getIpRange(accessIpVo));
				} else {
					logger.warn(accessIpVo.getValidateMessage() + "(access ip info:" + token + ")");
				}
			}
			// Replaces any earlier list; when the property is empty, the field is left as it was.
			this.fixedAllowList = list;
		}
	}

	
	private IpRange getIpRange(AccessIpVO accessIp) {
		String startIp = null;
		String endIp = null;
		if(accessIp.isSubnet() && containNetworkIp) {
			startIp = accessIp.getNetworkIp();
			endIp = accessIp.getBroadcastIp();
		} else {
			startIp = accessIp.getStartIp();
			endIp = accessIp.getEndIp();
		}
		
		return new IpRange(startIp, endIp);
	}

	/**
	 * Holds one range as the text up to the last dot plus the bounds of the last octet.
	 */
	private class IpRange {
		private int start;
		private int end;
		private String prefixIp;
		
		public IpRange(String startIp, String endIp) {
			this.prefixIp = startIp.substring(0,startIp.lastIndexOf('.')+1);
			this.start = NumberUtil.atoi(startIp.substring(startIp.lastIndexOf('.')+1));
			this.end = NumberUtil.atoi(endIp.substring(endIp.lastIndexOf('.')+1));
		}
		public String getPrefixIp() {
			return prefixIp;
		}
		public int getStart() {
			return start;
		}
		public int getEnd() {
			return end;
		}
	}
}
