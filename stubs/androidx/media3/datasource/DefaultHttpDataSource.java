// Stand-in for Media3 (not served here), no player engine: an HTTP data source on HttpURLConnection. A dataSpec
// with a position or length asks for that Range; a status of 400 or more throws
// InvalidResponseCodeException; each transfer is told to the listeners.
package androidx.media3.datasource;

import android.net.Uri;
import androidx.media3.common.C;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Only a status of 400 or more throws InvalidResponseCodeException here, so a 1xx or 3xx answer is
 * read as if it were the body. The library throws for anything outside 200 to 299, apart from some
 * 416 cases. The factory offers only a transfer listener, without the library's user agent,
 * timeout or redirect settings, so both timeouts stay at eight seconds.
 */
public class DefaultHttpDataSource implements HttpDataSource {
    private static final int TIMEOUT_MS = 8_000;
    private final List<TransferListener> listeners = new ArrayList<>();
    private DataSpec dataSpec;
    private HttpURLConnection connection;
    private InputStream input;
    private long bytesLeft;

    @Override
    public void addTransferListener(TransferListener transferListener) {
        listeners.add(transferListener);
    }

    @Override
    public long open(DataSpec dataSpec) throws IOException {
        this.dataSpec = dataSpec;
        try {
            connection = (HttpURLConnection) new URL(dataSpec.uri.toString()).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            if (dataSpec.position != 0 || dataSpec.length != C.LENGTH_UNSET) {
                String end = dataSpec.length == C.LENGTH_UNSET ? "" : String.valueOf(dataSpec.position + dataSpec.length - 1);
                connection.setRequestProperty("Range", "bytes=" + dataSpec.position + "-" + end);
            }
            int code = connection.getResponseCode();
            if (code >= 400) {
                String message = connection.getResponseMessage();
                closeQuietly();
                throw new InvalidResponseCodeException(code, message, dataSpec);
            }
            input = connection.getInputStream();
            long contentLength = connection.getContentLengthLong();
            // A server that ignored the Range request sends the whole file: skip to the position.
            if (code == 200 && dataSpec.position > 0) {
                long skip = dataSpec.position;
                while (skip > 0) {
                    long n = input.skip(skip);
                    if (n <= 0) throw new IOException("Position out of range");
                    skip -= n;
                }
                if (contentLength >= 0) contentLength -= dataSpec.position;
            }
            bytesLeft = dataSpec.length == C.LENGTH_UNSET ? (contentLength >= 0 ? contentLength : C.LENGTH_UNSET)
                : contentLength >= 0 ? Math.min(contentLength, dataSpec.length) : dataSpec.length;
        } catch (HttpDataSourceException e) {
            throw e;
        } catch (IOException e) {
            closeQuietly();
            throw new HttpDataSourceException("Unable to connect", e, dataSpec);
        }
        for (TransferListener l : listeners) l.onTransferStart(this, dataSpec, true);
        return bytesLeft;
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        if (bytesLeft == 0) return C.RESULT_END_OF_INPUT;
        int want = bytesLeft == C.LENGTH_UNSET ? length : (int) Math.min(length, bytesLeft);
        int n;
        try {
            n = input.read(buffer, offset, want);
        } catch (IOException e) {
            throw new HttpDataSourceException("Read failed", e, dataSpec);
        }
        if (n < 0) {
            if (bytesLeft != C.LENGTH_UNSET) throw new HttpDataSourceException("Stream ended early", new IOException(), dataSpec);
            return C.RESULT_END_OF_INPUT;
        }
        if (bytesLeft != C.LENGTH_UNSET) bytesLeft -= n;
        for (TransferListener l : listeners) l.onBytesTransferred(this, dataSpec, true, n);
        return n;
    }

    @Override
    public Uri getUri() {
        return connection == null ? null : Uri.parse(connection.getURL().toString());
    }

    @Override
    public Map<String, List<String>> getResponseHeaders() {
        Map<String, List<String>> headers = new HashMap<>();
        if (connection != null) {
            for (Map.Entry<String, List<String>> e : connection.getHeaderFields().entrySet()) {
                if (e.getKey() != null) headers.put(e.getKey(), e.getValue());
            }
        }
        return headers;
    }

    @Override
    public void close() {
        boolean opened = input != null;
        closeQuietly();
        if (opened) for (TransferListener l : listeners) l.onTransferEnd(this, dataSpec, true);
    }

    private void closeQuietly() {
        try {
            if (input != null) input.close();
        } catch (IOException ignored) {
            // the connection is dropped below
        }
        if (connection != null) connection.disconnect();
        input = null;
        connection = null;
    }

    public static final class Factory implements DataSource.Factory {
        private TransferListener transferListener;

        public Factory setTransferListener(TransferListener transferListener) {
            this.transferListener = transferListener;
            return this;
        }

        @Override
        public DefaultHttpDataSource createDataSource() {
            DefaultHttpDataSource source = new DefaultHttpDataSource();
            if (transferListener != null) source.addTransferListener(transferListener);
            return source;
        }
    }
}
