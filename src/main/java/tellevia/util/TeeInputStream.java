package tellevia.util;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies every byte read from the stream to a branch stream as well.
 */
public class TeeInputStream extends FilterInputStream {
	private final OutputStream branch;
	private final boolean closeBranch;

	/**
	 * @param closeBranch whether close also closes the branch
	 */
	public TeeInputStream(InputStream in, OutputStream branch, boolean closeBranch) {
		super(in);
		this.branch = branch;
		this.closeBranch = closeBranch;
	}

	@Override
	public int read() throws IOException {
		int b = super.read();
		if (b >= 0) {
			branch.write(b);
			// The branch is flushed on each read, so it sees the data as soon as it is read. Bytes
			// dropped by skip never reach it.
			branch.flush();
		}
		return b;
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		int n = super.read(b, off, len);
		if (n > 0) {
			branch.write(b, off, n);
			branch.flush();
		}
		return n;
	}

	@Override
	public void close() throws IOException {
		super.close();
		if (closeBranch) {
			branch.close();
		}
	}
}
