/*
 * Counts the bytes of a multipart request body as it is written and reports the running total to a
 * listener, so a caller can show upload progress. writeTo hands the parent a CountingOutputStream
 * wrapped around the real stream, and each write on it passes the bytes on before calling
 * transferred with the total so far.
 */
package kr.e777.MomoCallSales.obj;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;

/**
 * 이미지 업로드 시 파라미터 및 이미지 업로드 진행사항 받기
 */
public class CustomMultiPartEntity extends MultipartEntity {

    private final ProgressListener listener;

    public CustomMultiPartEntity(final ProgressListener listener) {
        super();
        this.listener = listener;
    }

    public CustomMultiPartEntity(final HttpMultipartMode mode, final ProgressListener listener) {
        super(mode);
        this.listener = listener;
    }

    public CustomMultiPartEntity(HttpMultipartMode mode, final String boundary, final Charset charset, final ProgressListener listener) {
        super(mode, boundary, charset);
        this.listener = listener;
    }

   @Override
   public void writeTo(final OutputStream outstream) throws IOException {
        // A new counter is made on each call, so writing the entity a second time counts from zero
        // again.
        super.writeTo(new CountingOutputStream(outstream, this.listener));
   }

    public static class CountingOutputStream extends FilterOutputStream {

        private final ProgressListener listener;
        private long transferred;

        public CountingOutputStream(final OutputStream out, final ProgressListener listener) {
            super(out);
            this.listener = listener;
            this.transferred = 0;
        }

        /**
         * With this override a chunk goes to out in one call, instead of FilterOutputStream's
         * default loop of single-byte writes.
         */
        public void write(byte[] b, int off, int len) throws IOException {
            out.write(b, off, len);
            this.transferred += len;
            // The listener gets the total so far, not the chunk size: writes of 100 and then 50
            // bytes report 100, then 150.
            this.listener.transferred(this.transferred);
        }

        public void write(int b) throws IOException {
            out.write(b);
            this.transferred++;
            this.listener.transferred(this.transferred);
        }
    }

    public interface ProgressListener {
        void transferred(long num);
    }
}
