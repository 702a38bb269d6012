/*
 * Extends a multipart HTTP entity so that writing it reports upload progress. writeTo wraps the
 * destination stream in a CountingOutputStream, which forwards each write unchanged and then gives
 * the listener the running byte total. A new counter is built on every writeTo, so the total
 * restarts at zero each time. The listener must be non-null because it is called on every write.
 */
package jdj.app.dondepedimos.entities;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;

public class AndroidMultiPartEntity extends MultipartEntity {
    public AndroidMultiPartEntity(ProgressListener progressListener) {
        super();
        this.listener = progressListener;
    }

    private final ProgressListener listener;

    public AndroidMultiPartEntity(HttpMultipartMode mode, ProgressListener progressListener) {
        super(mode);
        this.listener = progressListener;
    }

    public AndroidMultiPartEntity(HttpMultipartMode mode, String boundary, Charset charset,
                                  ProgressListener progressListener) {
        super(mode, boundary, charset);
        this.listener = progressListener;
    }


    public void writeTo(OutputStream outstream) throws IOException {
        super.writeTo(new CountingOutputStream(outstream, this.listener));
    }

    public static class CountingOutputStream extends FilterOutputStream {

        private final ProgressListener listener;
        private long transferred;

        public CountingOutputStream(final OutputStream out,
                                    final ProgressListener listener) {
            super(out);
            this.listener = listener;
            this.transferred = 0;

        }


        /**
         * Overridden so a whole chunk goes to out in one call with one callback, instead of
         * FilterOutputStream's default of passing it byte by byte through write(int). For chunks
         * of 4096 and then 1000 bytes, the listener receives 4096 and then 5096.
         */
        public void write(byte[] buffer, int offset, int length) throws IOException {
            out.write(buffer, offset, length);
            this.transferred += length;
            this.listener.transferred(this.transferred);

        }


        public void write(int oneByte) throws IOException {
            out.write(oneByte);
            this.transferred++;
            this.listener.transferred(this.transferred);
        }
    }

    public static interface ProgressListener {

        void transferred(long num);
    }

}
