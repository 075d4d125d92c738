/*
 * A read-only RandomAccessFile that reads through its own byte buffer, splits lines on '\n', '\r'
 * or "\r\n", and decodes each line in the given encoding. bufferedReadLine and read share the
 * buffer cursor (nextChar, nChars) and the skipLF flag, so when a '\r' ends one line, the next
 * read of either kind drops a '\n' that follows it. getRealPointer subtracts the unread buffered
 * bytes from the file pointer to give the logical position. seek empties the buffer, so the next
 * read refills it from the new place.
 */
package com.cynerio.commons.io;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;

public class RandomAccessBuffered extends RandomAccessFile {

	/**
	 * Starting capacity of the carry-over ByteBuffer, used only when a line runs past the end of
	 * one buffer fill.
	 */
	private static int defaultExpectedLineLength = 2048;
	private static int defaultCharBufferSize = 8192;

	/**
	 * Set when a line ended on '\r', so that a '\n' right after it is skipped, even when that '\n'
	 * only arrives in the next fill.
	 */
	private boolean skipLF = false;
	/**
	 * nChars counts the valid bytes in bytes and nextChar indexes the next unread one; nextChar >=
	 * nChars means the buffer is drained.
	 */
	private int nChars, nextChar;
	private String encoding;
	private byte[] bytes;

	public RandomAccessBuffered(File file, String encoding)
			throws FileNotFoundException {
		super(file, "r");
		this.encoding = encoding;
		this.nChars = 0;
		this.nextChar = 0;
		bytes = new byte[defaultCharBufferSize];
	}

	public String bufferedReadLine() throws IOException {

		ByteBuffer lineBuffer = null;

		boolean omitLF = skipLF;

		while (true) {

			// char[] 데이타를 다 읽은 후 다시 화일로 부터 읽는다.
			if (nextChar >= nChars) {
				fill();
			}
			// Still drained after fill means end of file, because fill leaves both counters
			// unchanged when the read returns -1.
			if (this.nextChar >= this.nChars) {

				// File eof시...
				if (lineBuffer != null && lineBuffer.position() > 0) {
					return new String(lineBuffer.array(), 0,
							lineBuffer.position(), encoding);
				} else {
					return null;
				}
			}

			boolean eol = false;
			byte c = 0;
			int i;

			// \n으로 끝나는 경우 다음줄 처음에서 아무것도 읽지 않도록 한다.
			if (omitLF && bytes[nextChar] == '\n')
				nextChar++;
			skipLF = false;
			omitLF = false;

			// Stops at the first '\n' or '\r'; with no terminator, i ends at nChars.
			charsRead: for (i = nextChar; i < nChars; i++) {
				c = bytes[i];
				if ((c == '\n') || (c == '\r')) {
					eol = true;
					break charsRead;
				}
			}

			final int startChar = nextChar;
			nextChar = i;
			String str;

			if (eol) {
				// 한줄을 읽었다.
				if (lineBuffer == null) {
					str = new String(bytes, startChar, i - startChar, encoding);
				} else {
					// 이전에 읽은 것도 있으면...
					lineBuffer = ensureRemaining(lineBuffer, i - startChar);
					lineBuffer.put(bytes, startChar, i - startChar);
					str = new String(lineBuffer.array(), 0,
							lineBuffer.position(), encoding);
				}
				nextChar++; // c가 \n이면 다음 char이 \r인지 검사하지 않고 지나간다.
				if (c == '\r') {
					skipLF = true;
				}
				return str;

			}

			// No terminator in this fill: the bytes so far are kept in lineBuffer, and the loop
			// refills and goes on scanning.
			if (lineBuffer == null) {
				lineBuffer = ByteBuffer.allocate(defaultExpectedLineLength);
			}
			lineBuffer = ensureRemaining(lineBuffer, i - startChar);
			lineBuffer.put(bytes, startChar, i - startChar);
		}
	}

	// 남은 공간이 부족하면 더 큰 버퍼로 옮긴다.
	private static ByteBuffer ensureRemaining(ByteBuffer buffer, int length) {
		if (buffer.remaining() >= length) {
			return buffer;
		}
		// Example: capacity 2048, position 2000 and length 100 give max(4096, 2100) = 4096 bytes.
		ByteBuffer larger = ByteBuffer.allocate(Math.max(
				buffer.capacity() * 2, buffer.position() + length));
		// Flipping limits the copy to the bytes already written, 0 to position.
		buffer.flip();
		larger.put(buffer);
		return larger;
	}

	public void printPoint() {
		try {
			long currentPt = getFilePointer();
			long realPt = currentPt - nChars + nextChar;
			System.out.println("currentPt:" + currentPt + ", real point:"
					+ realPt + ", next char pt:" + nextChar);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public long getRealPointer() throws IOException {
		// Example: after one full fill the file pointer is 8192, nChars is 8192 and nextChar is
		// 100, giving 100.
		return getFilePointer() - nChars + nextChar;
	}

	@Override
	public int read() throws IOException {
		while (true) {
			if (nextChar >= nChars) {
				fill();
				if (nextChar >= nChars)
					return -1;
			}

			if (skipLF) {
				skipLF = false;
				if (bytes[nextChar] == '\n') {
					nextChar++;
					continue;
				}
			}
			// The mask returns 0 to 255 as the read() contract requires, so that -1 only ever
			// means end of file.
			return bytes[nextChar++] & 0xFF;
		}
	}

	@Override
	public void seek(long pos) throws IOException {
		// Without this reset, bytes buffered from the old position would be returned after the
		// seek.
		this.nChars = 0;
		this.nextChar = 0;
		super.seek(pos);
	}

	/**
	 * Fills the input buffer.
	 */
	private void fill() throws IOException {
		// dst stays 0, so each fill overwrites the buffer from its start, and this is only called
		// once the buffer is fully consumed.
		int dst = 0;
		int n;
		do {
			n = super.read(bytes, dst, bytes.length - dst);
		} while (n == 0);
		if (n > 0) {
			nChars = dst + n;
			nextChar = dst;
		}
	}

}
