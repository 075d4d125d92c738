/*
 * Single check that answers whether a remote address string is allowed.
 */
package com.cynerio.commons.security.accessip;

public interface AccessIpManager {
	public boolean isInRange(String address);
}
