package tellevia.util;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes every byte to the stream and to a branch stream.
 */
public class TeeOutputStream extends FilterOutputStream {
	private final OutputStream branch;
	private final boolean closeBranch;

	/**
	 * @param closeBranch whether close also closes the branch; otherwise the branch is only flushed
	 */
	public TeeOutputStream(OutputStream out, OutputStream branch, boolean closeBranch) {
		super(out);
		this.branch = branch;
		this.closeBranch = closeBranch;
	}

	@Override
	public void write(int b) throws IOException {
		// Overridden so that bytes go straight to both streams, without FilterOutputStream's own
		// write path.
		out.write(b);
		branch.write(b);
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		// out is written first, so if it throws, the branch does not get these bytes.
		out.write(b, off, len);
		branch.write(b, off, len);
	}

	@Override
	public void flush() throws IOException {
		out.flush();
		branch.flush();
	}

	@Override
	public void close() throws IOException {
		// Both streams are flushed before out is closed.
		flush();
		out.close();
		if (closeBranch) {
			branch.close();
		}
	}
}
