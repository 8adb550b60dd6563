package net.ralsania.sasutils;

import java.io.BufferedInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * An input stream that counts its byte position from where it was handed the source, and can
 * {@link #seek(long) seek} to any position, backwards as well as forwards.
 *
 * <p>The source is marked at the start and its bytes are kept as they are read, so a seek
 * backwards resets to that mark and skips forward again without reading the source twice.
 */
public class PositionAwareInputStream extends FilterInputStream {

	/** Bytes read or skipped since the start. */
	private long position;

	public PositionAwareInputStream(InputStream in) {
		super(in.markSupported() ? in : new BufferedInputStream(in));
		this.in.mark(Integer.MAX_VALUE);
	}

	/**
	 * Moves to an absolute byte position.
	 *
	 * @param target the position, counted from the start of the source
	 * @throws java.io.EOFException when the source ends before {@code target}
	 */
	public void seek(long target) throws IOException {
		if (target < position) {
			in.reset();
			position = 0;
		}
		skipNBytes(target - position);
	}

	@Override
	public int read() throws IOException {
		int b = in.read();
		if (b >= 0) {
			position++;
		}
		return b;
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		int n = in.read(b, off, len);
		if (n > 0) {
			position += n;
		}
		return n;
	}

	@Override
	public long skip(long n) throws IOException {
		long skipped = in.skip(n);
		position += skipped;
		return skipped;
	}
}
