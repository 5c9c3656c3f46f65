package com.zenbetia.util.file;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * A RandomAccessFile that reads and writes through one in-memory window of the file, so that many
 * small reads and writes near each other cost one system call per window.
 */
public class BufferedRandomAccessFile extends RandomAccessFile {
	private static final int BUFFER_SIZE = 65536;

	private final byte[] buffer = new byte[BUFFER_SIZE];
	/** File offset of buffer[0]. */
	private long bufferStart = 0;
	/** Valid bytes in the buffer. */
	private int bufferLength = 0;
	private boolean dirty = false;
	private long position = 0;

	public BufferedRandomAccessFile(String name, String mode) throws IOException {
		super(name, mode);
	}

	public BufferedRandomAccessFile(File file, String mode) throws IOException {
		super(file, mode);
	}

	public BufferedRandomAccessFile(File file) throws IOException {
		this(file, "r");
	}

	public BufferedRandomAccessFile(String name) throws IOException {
		this(name, "r");
	}

	private void flushBuffer() throws IOException {
		if (dirty) {
			super.seek(bufferStart);
			super.write(buffer, 0, bufferLength);
			dirty = false;
		}
	}

	/** Makes the buffer hold the window that starts at position. */
	private void fillBuffer() throws IOException {
		flushBuffer();
		bufferStart = position;
		super.seek(position);
		int n = super.read(buffer, 0, BUFFER_SIZE);
		bufferLength = Math.max(n, 0);
	}

	private boolean inBuffer() {
		return position >= bufferStart && position < bufferStart + bufferLength;
	}

	@Override
	public int read() throws IOException {
		if (!inBuffer()) {
			fillBuffer();
			if (bufferLength == 0)
				return -1;
		}
		return buffer[(int) (position++ - bufferStart)] & 0xFF;
	}

	@Override
	public int read(byte[] b) throws IOException {
		return read(b, 0, b.length);
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		int done = 0;
		while (done < len) {
			if (!inBuffer()) {
				fillBuffer();
				if (bufferLength == 0)
					break;
			}
			int offset = (int) (position - bufferStart);
			int n = Math.min(len - done, bufferLength - offset);
			System.arraycopy(buffer, offset, b, off + done, n);
			position += n;
			done += n;
		}
		return done == 0 && len > 0 ? -1 : done;
	}

	@Override
	public void write(int b) throws IOException {
		write(new byte[] { (byte) b }, 0, 1);
	}

	@Override
	public void write(byte[] b) throws IOException {
		write(b, 0, b.length);
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		while (len > 0) {
			// Writing may extend the window up to its end, but not past the valid bytes with a gap.
			if (position < bufferStart || position > bufferStart + bufferLength
					|| position == bufferStart + BUFFER_SIZE) {
				fillBuffer();
			}
			int offset = (int) (position - bufferStart);
			int n = Math.min(len, BUFFER_SIZE - offset);
			System.arraycopy(b, off, buffer, offset, n);
			bufferLength = Math.max(bufferLength, offset + n);
			dirty = true;
			position += n;
			off += n;
			len -= n;
		}
	}

	@Override
	public void seek(long pos) throws IOException {
		position = pos;
	}

	@Override
	public long getFilePointer() {
		return position;
	}

	@Override
	public long length() throws IOException {
		return Math.max(super.length(), bufferStart + bufferLength);
	}

	@Override
	public void close() throws IOException {
		flushBuffer();
		super.close();
	}
}
