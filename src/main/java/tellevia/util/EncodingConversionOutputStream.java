/*
 * Re-encodes bytes written in the platform default charset into a target encoding on the wrapped
 * stream. write fills a byte buffer and decode turns its contents into chars, which the
 * OutputStreamWriter then encodes. Bytes of an incomplete character stay in the buffer across
 * calls. close must be called to decode what is left and flush the decoder before the writer
 * closes.
 */
package tellevia.util;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CoderResult;
import java.nio.charset.CodingErrorAction;

/**
 * Takes bytes in the platform's default charset and writes them to the raw stream re-encoded in
 * the target encoding. A character split over two writes is kept until its last byte arrives.
 */
public class EncodingConversionOutputStream extends OutputStream {
	private final Writer writer;
	/**
	 * Malformed or unmappable input is replaced rather than reported, so bad bytes raise no error.
	 */
	private final CharsetDecoder decoder = Charset.defaultCharset().newDecoder()
		.onMalformedInput(CodingErrorAction.REPLACE)
		.onUnmappableCharacter(CodingErrorAction.REPLACE);
	private final ByteBuffer bytes = ByteBuffer.allocate(8192);
	private final CharBuffer chars = CharBuffer.allocate(8192);

	public EncodingConversionOutputStream(OutputStream raw, String targetEncoding)
		throws UnsupportedEncodingException {
		this.writer = new OutputStreamWriter(raw, targetEncoding);
	}

	@Override
	public void write(int b) throws IOException {
		write(new byte[] { (byte) b }, 0, 1);
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		while (len > 0) {
			// Bytes are copied in chunks no larger than the buffer's free space and decoded after
			// each chunk, so any length passes through the fixed 8192-byte buffer.
			int n = Math.min(bytes.remaining(), len);
			bytes.put(b, off, n);
			off += n;
			len -= n;
			decode(false);
		}
	}

	private void decode(boolean endOfInput) throws IOException {
		// flip switches the buffer to reading for the decoder; compact afterwards moves undecoded
		// trailing bytes to the front and returns it to writing.
		bytes.flip();
		CoderResult r;
		// Repeats while the char buffer overflows, writing and clearing it each time, until all
		// decodable input is consumed.
		do {
			r = decoder.decode(bytes, chars, endOfInput);
			// At end of input, once the decoder has taken all bytes, flush emits any final chars
			// it still holds.
			if (endOfInput && r.isUnderflow()) {
				decoder.flush(chars);
			}
			chars.flip();
			writer.write(chars.array(), chars.arrayOffset(), chars.limit());
			chars.clear();
		} while (r.isOverflow());
		bytes.compact();
	}

	@Override
	public void flush() throws IOException {
		// Only the writer is flushed; bytes waiting for the rest of a character are written by
		// later writes or by close.
		writer.flush();
	}

	@Override
	public void close() throws IOException {
		decode(true);
		writer.close();
	}
}
