package com.nordatec.apps.android.layalina.data.upload;

import org.apache.http.entity.mime.MultipartEntity;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * A multipart request body that tells its listener, while it is written, how much of it has been
 * sent, as a percentage of its whole length.
 */
@SuppressWarnings("deprecation")
public class UploadMultiPartEntity extends MultipartEntity {

	public interface ProgressListener {
		void transferred(int value);
	}

	private final ProgressListener listener;

	public UploadMultiPartEntity(ProgressListener listener) {
		super();
		this.listener = listener;
	}

	@Override
	public void writeTo(OutputStream outstream) throws IOException {
		super.writeTo(new CountingOutputStream(outstream, getContentLength()));
	}

	class CountingOutputStream extends FilterOutputStream {

		long total;
		long transferred = 0;
		int lastPercent = -1;

		public CountingOutputStream(OutputStream out, long total) {
			super(out);
			this.total = total;
		}

		@Override
		public void write(byte[] b, int off, int len) throws IOException {
			// A part is often written in one call, so it is passed on in pieces to show progress.
			while (len > 0) {
				int chunk = Math.min(len, 4096);
				out.write(b, off, chunk);
				count(chunk);
				off += chunk;
				len -= chunk;
			}
		}

		@Override
		public void write(int b) throws IOException {
			out.write(b);
			count(1);
		}

		void count(int len) {
			transferred += len;
			// Told only when the whole percentage changes; an unknown length counts as done.
			int percent = total > 0 ? (int) (transferred * 100 / total) : 100;
			if (percent != lastPercent) {
				lastPercent = percent;
				listener.transferred(percent);
			}
		}
	}
}
