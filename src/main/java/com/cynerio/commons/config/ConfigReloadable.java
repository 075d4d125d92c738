/*
 * Component that can reload its settings and report whether they are loaded.
 */
package com.cynerio.commons.config;

public interface ConfigReloadable {
	
	public void refresh();
	
	public boolean isLoaded();

}
