package com.ralnozo.zcgbim.support;

import org.apache.http.HttpEntity;
import org.apache.http.entity.HttpEntityWrapper;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * 上传实体：写出时按百分比报告进度
 */
public class ProgressMultipartEntity extends HttpEntityWrapper {

	public interface ProgressListener {
		void onProgress(long progress, String fileName);
	}

	private final ProgressListener listener;
	private final String fileName;

	public ProgressMultipartEntity(HttpEntity entity, String fileName, ProgressListener listener) {
		super(entity);
		this.fileName = fileName;
		this.listener = listener;
	}

	@Override
	public void writeTo(OutputStream out) throws IOException {
		final long total = getContentLength();
		super.writeTo(new FilterOutputStream(out) {
			private long written = 0;

			@Override
			public void write(byte[] b, int off, int len) throws IOException {
				out.write(b, off, len);
				written += len;
				if (listener != null && total > 0) {
					listener.onProgress(written * 100 / total, fileName);
				}
			}
		});
	}
}
