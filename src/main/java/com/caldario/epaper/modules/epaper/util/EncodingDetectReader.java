/*
 * Wraps an InputStream as a Reader whose charset comes from a byte-order mark. The first read or
 * close peeks at up to four bytes, drops any UTF-32, UTF-8 or UTF-16 mark and pushes the remaining
 * bytes back. Without a mark, the constructor's charset is used. Detection runs once, since later
 * calls see reader already set.
 */
package com.caldario.epaper.modules.epaper.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PushbackInputStream;
import java.io.Reader;

public class EncodingDetectReader extends Reader {
	InputStreamReader reader = null;
	PushbackInputStream pushbackStream;
	String defaultCharset;

	public EncodingDetectReader(InputStream is, String dCharset) {
		// A pushback capacity of 4 covers the most bytes detectEncoding ever unreads.
		pushbackStream = new PushbackInputStream(is, 4);
		defaultCharset = dCharset;
	}

	protected void detectEncoding() throws IOException {
		if (reader == null) {
			byte[] firstBytes = new byte[4];
			String enc = null;
			int read = pushbackStream.read(firstBytes, 0, firstBytes.length);
			int len = read;
			
			// The UTF-32LE mark starts with the UTF-16LE mark FF FE, so the four-byte tests must
			// come before the two-byte ones.
			if (((int) firstBytes[0] == 0) && ((int) firstBytes[1] == 0)
					&& ((int) firstBytes[2] == (byte) 0xFE)
					&& ((int) firstBytes[3] == (byte) 0xFF)) {
				len -= 4;
				enc = "UTF-32BE";
			} else if (((int) firstBytes[0] == (byte) 0xFF)
					&& ((int) firstBytes[1] == (byte) 0xFE)
					&& ((int) firstBytes[2] == 0)
					&& ((int) firstBytes[3] == 0)) {
				len -= 4;
				enc = "UTF-32LE";
			} else if (((int) firstBytes[0] == (byte) 0xEF)
					&& ((int) firstBytes[1] == (byte) 0xBB)
					&& ((int) firstBytes[2] == (byte) 0xBF)) {
				len -= 3;
				enc = "UTF-8";
			} else if (((int) firstBytes[0] == (byte) 0xFE)
					&& ((int) firstBytes[1] == (byte) 0xFF)) {
				len -= 2;
				enc = "UTF-16BE";
			} else if (((int) firstBytes[0] == (byte) 0xFF)
					&& ((int) firstBytes[1] == (byte) 0xFE)) {
				len -= 2;
				enc = "UTF-16LE";
			} else {
				enc = defaultCharset;
			}

			// 把 BOM 之后读多的字节退回流中
			if (len > 0) {
				// Example: a UTF-8 mark followed by 'A' reads 4 bytes, leaves len at 1, and
				// unreads the byte at index 3.
				pushbackStream.unread(firstBytes, read - len, len);
			}

			if (enc == null) {
				reader = new InputStreamReader(pushbackStream);
			} else {
				reader = new InputStreamReader(pushbackStream, enc);
			}

		}
	}

	@Override
	public void close() throws IOException {
		detectEncoding();
		reader.close();
	}

	@Override
	public int read(char[] cbuf, int off, int len) throws IOException {
		detectEncoding();
		return reader.read(cbuf, off, len);
	}

}
