/*
 * Wraps the output stream passed to writeTo in a counter, so while the multipart body is written
 * the listener hears the running byte total after every write call. Each writeTo call makes a new
 * counter, so each write of the body reports from zero.
 */
package net.lorvito.guide.utils.imageUpload;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.entity.mime.MultipartEntity;

/**
 * A MultipartEntity that tells its listener how many bytes of the body it has written so far.
 */
public class CustomMultipartentity extends MultipartEntity {

	private final ProgressListener listener;

	public CustomMultipartentity(final ProgressListener listener) {
		super();
		this.listener = listener;
	}

	@Override
	public void writeTo(final OutputStream outstream) throws IOException {
		// A new CountingOutputStream per call, so writing the entity a second time starts the
		// reported total at zero again.
		super.writeTo(new CountingOutputStream(outstream, this.listener));
	}

	public interface ProgressListener {
		void transferred(long num);
	}

	private static class CountingOutputStream extends FilterOutputStream {

		private final ProgressListener listener;
		private long transferred;

		public CountingOutputStream(final OutputStream out, final ProgressListener listener) {
			super(out);
			this.listener = listener;
			this.transferred = 0;
		}

		@Override
		public void write(byte[] b, int off, int len) throws IOException {
			// The bulk write is forwarded as one call instead of FilterOutputStream's one
			// write(int) per byte. The count grows only after the write returns, so a write that
			// throws is not counted.
			out.write(b, off, len);
			this.transferred += len;
			this.listener.transferred(this.transferred);
		}

		@Override
		public void write(int b) throws IOException {
			out.write(b);
			this.transferred++;
			this.listener.transferred(this.transferred);
		}
	}
}
