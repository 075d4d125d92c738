/*
 * Checked exception whose message carries the path of the file that failed to upload.
 */
package com.cynerio.commons.ftp;

import java.io.File;

public class FtpUploadFailException extends Exception{
	private static final long serialVersionUID = 1L;
	public FtpUploadFailException(File uploadFile) {
		super("Failed to upload file (file path:"+uploadFile.getPath()+")");
	}
}
