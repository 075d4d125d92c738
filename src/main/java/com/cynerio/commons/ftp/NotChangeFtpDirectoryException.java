/*
 * Checked exception raised when the remote working directory cannot be entered or created.
 */
package com.cynerio.commons.ftp;

public class NotChangeFtpDirectoryException extends Exception {
	public NotChangeFtpDirectoryException(String message) {
		super(message);
	}
}
