/*
 * A RandomAccessFile whose readLineEx decodes lines in a chosen encoding, UTF-8 by default.
 * RandomAccessFile.readLine turns each byte into one char, so convertByEncoding narrows every char
 * back to its byte and decodes those bytes in the encoding.
 */
package com.cynerio.commons.io;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.RandomAccessFile;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class RandomAccessFileEx extends RandomAccessFile {

	private final Logger logger = LogManager.getLogger(getClass());

	private static final String DefaultEncoding = "UTF-8";

	private final String encoding;

	public RandomAccessFileEx(File file, String mode)
			throws FileNotFoundException {
		this(file, mode, DefaultEncoding);
	}

	public RandomAccessFileEx(File file, String mode, String encoding)
			throws FileNotFoundException {
		super(file, mode);
		this.encoding = encoding;
	}

	public String readLineEx() {
		try {
			return convertByEncoding(super.readLine());
		} catch (Exception e) {
			// Errors are logged and thrown, so they are not taken for the end of file.
			logger.error(e);
			throw new RuntimeException(e);
		}
	}

	private String convertByEncoding(final String line) {
		try {
			// A null at end of file, or an empty line, passes through unchanged.
			if (StringUtils.isEmpty(line)) {
				return line;
			}

			final byte[] bytes = new byte[line.length()];
			for (int i = 0; i < bytes.length; i++) {
				bytes[i] = (byte) line.charAt(i);
			}

			return new String(bytes, this.encoding);

		} catch (Exception e) {
			logger.error(e);
			return null;
		}

	}

}
