/*
 * Callback that receives the {stdout, stderr} result of a background shell run.
 */
package com.cynerio.commons.process;

public interface ProcessListener {
  
	void finish(String[] result);
	
}
