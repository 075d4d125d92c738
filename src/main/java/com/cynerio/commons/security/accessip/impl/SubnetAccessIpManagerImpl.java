/*
 * Checks addresses against commons-net SubnetUtils entries keyed by address, loaded from
 * AccessIpService. refresh rebuilds the entries under the write lock from records of three kinds:
 * a dotted mask, a CIDR length, or a last-octet range. addNetworkID adds single entries. An empty
 * map allows every address, loopback always passes, and otherwise the address must fall inside
 * some entry, counting that entry's network and broadcast addresses.
 */
package com.cynerio.commons.security.accessip.impl;

import com.cynerio.commons.security.accessip.AccessIpManager;
import com.cynerio.commons.security.accessip.AccessIpService;
import com.cynerio.commons.security.accessip.model.AccessIpVO;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.net.util.SubnetUtils;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

public class SubnetAccessIpManagerImpl implements AccessIpManager, ApplicationContextAware {
	private AccessIpService accessIpService;
	
	/**
	 * Every write here also takes the write lock. Keys are the base address, so two records with
	 * the same address keep only the last one.
	 */
	private final Map<String, SubnetUtils> subnetMap;
	private static final Set<String> localIpSet = new HashSet<>();
	static {
		localIpSet.add("127.0.0.1");
		localIpSet.add("0:0:0:0:0:0:0:1");
	}
	private final ReadWriteLock lock = new ReentrantReadWriteLock();
    private final Lock readLock = lock.readLock();
    private final Lock writeLock = lock.writeLock();
	
	public SubnetAccessIpManagerImpl() {
		this.subnetMap = new ConcurrentHashMap<String, SubnetUtils>();
	}
	
	public void setAccessIpService(AccessIpService accessIpService) {
		this.accessIpService = accessIpService;
	}
	
	@Override
	public boolean isInRange(String address) {
		readLock.lock();
		try {
			// Nothing loaded, either before refresh or after an empty load, means no restriction.
			if(subnetMap.size() == 0) {
				return true;
			}
			
			if(localIpSet.contains(address)) {
				return true;
			}
			
			Collection<SubnetUtils> subnetList = subnetMap.values();
			for(SubnetUtils subnet : subnetList) {
				SubnetUtils.SubnetInfo info = subnet.getInfo();
				if(info.isInRange(address)) {
					return true;
				} else if(info.getBroadcastAddress().equals(address) || info.getNetworkAddress().equals(address)) {
					return true;
				}
			}
			return false;
		} catch(IllegalArgumentException e) {
			// Not an IPv4 address (an IPv6 client, say), so it is in no subnet.
			return false;
		} finally {
			readLock.unlock();
		}
	}
	
	public void refresh() {
		writeLock.lock();
		try {
			this.init();
		} finally {
			writeLock.unlock();
		}
	}
	
	private void init() {
		// Builds a fresh map and swaps it in at the end, so an exception while parsing leaves the
		// old entries in place.
		List<AccessIpVO> accessIpList = accessIpService.searchAccessIpAll();
		Map<String, SubnetUtils>  subnetMap = new HashMap<>();
		for(AccessIpVO accessIp : accessIpList) {
			String address = accessIp.getIp();
			String mask = accessIp.getMask();
			
			SubnetUtils subnet = null;
			if(accessIp.isMaskAddress()) {
				// The two-argument constructor takes a dotted netmask such as 255.255.255.0.
				subnet = new SubnetUtils(address, mask);
			} else if(!accessIp.isSubnet()) {
				// Range mode: mask holds the end IP in the same /24 (none means one address), so each
				// address of the range is kept as a /32.
				String prefix = address.substring(0, address.lastIndexOf('.') + 1);
				int last = Integer.parseInt((StringUtils.isEmpty(mask) ? address : mask).substring(prefix.length()));
				for(int i = Integer.parseInt(address.substring(prefix.length())); i <= last; i++) {
					subnetMap.put(prefix + i, new SubnetUtils(prefix + i + "/32"));
				}
				continue;
			} else {
				subnet = new SubnetUtils(address + "/" + mask);
			}
			subnetMap.put(address, subnet);
		}
		// The clear and putAll run under the write lock that refresh holds, so readers never see
		// the empty gap between them.
		this.subnetMap.clear();
		this.subnetMap.putAll(subnetMap);
	}
	
	public void addNetworkID(String address, String mask) {
		writeLock.lock();
		try {
			SubnetUtils subnet = new SubnetUtils(address, mask);
			subnetMap.put(address, subnet);
		} finally {
			writeLock.unlock();
		}
	}
	
	public void addNetworkID(String cidrNotation) {
		writeLock.lock();
		try {
			// SubnetUtils parses the text first, so bad input throws before the map changes.
			SubnetUtils subnet = new SubnetUtils(cidrNotation);
			int index = cidrNotation.indexOf('/');
			String address = cidrNotation;
			if(index > 0) {
				// Keyed by the part before '/', the same way init keys its entries.
				address = cidrNotation.substring(0,index);
			}
			subnetMap.put(address, subnet);	
		} finally {
			writeLock.unlock();
		}
	}

	@Override
	public void setApplicationContext(ApplicationContext ctx) throws BeansException {
		if(accessIpService == null) {
			// Nothing is loaded here; until refresh runs, the map stays empty and isInRange allows
			// every address.
			accessIpService = ctx.getBean("accessIpService", AccessIpService.class);
		}
	}
}
