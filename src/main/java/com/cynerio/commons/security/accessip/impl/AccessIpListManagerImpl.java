/*
 * Keeps an exact-match list of address strings behind a read-write lock, so many isInRange lookups
 * can run at once while the mutators take the write lock. The list always starts with the two
 * loopback addresses, and setAccessIpList goes back to those before adding the new entries.
 */
package com.cynerio.commons.security.accessip.impl;

import com.cynerio.commons.security.accessip.AccessIpManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class AccessIpListManagerImpl implements AccessIpManager {
	private final List<String> accessIpList = new ArrayList<>();
	
	private final ReadWriteLock lock = new ReentrantReadWriteLock();
    private final Lock readLock = lock.readLock();
    private final Lock writeLock = lock.writeLock();
	
	/**
	 * Seeds the loopback entries, so a new instance accepts local calls before any list is set.
	 */
	public AccessIpListManagerImpl() {
		init();
	}
	
	public void setAccessIpList(List<String> accessIp) {
		writeLock.lock();
		try {
			// Runs under the write lock, so a reader never sees the cleared list without its
			// loopback entries or the new addresses.
			init();
			accessIpList.addAll(accessIp);			
		} finally {
			writeLock.unlock();
		}
		
	}
	
	public void addIp(String accessIP) {
		writeLock.lock();
		try {
			accessIpList.add(accessIP);			
		} finally {
			writeLock.unlock();
		}
	}
	
	public void addAllIp(Collection<String> accessIp) {
		writeLock.lock();
		try {
			accessIpList.addAll(accessIp);			
		} finally {
			writeLock.unlock();
		}
	}
	

	/**
	 * private method 
	 * default setting
	 * 초기화 
	 */
	private void init() {
		accessIpList.clear();
		accessIpList.add("127.0.0.1");
		accessIpList.add("0:0:0:0:0:0:0:1");
	}

	@Override
	public boolean isInRange(String remoteAddr) {
		readLock.lock();
		try {
			// Plain string equality with no ranges or normalisation, so "::1" does not match the
			// stored IPv6 loopback form.
			return accessIpList.contains(remoteAddr);			
		} finally {
			readLock.unlock();
		}
	}

}
