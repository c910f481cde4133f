// Stand-in for Media3 (not served here), no player engine: a source of stream bytes.
package androidx.media3.datasource;

import android.net.Uri;
import java.io.IOException;
import java.util.List;
import java.util.Map;

public interface DataSource {
    void addTransferListener(TransferListener transferListener);

    /** Opens the bytes of dataSpec; their count, or C.LENGTH_UNSET when unknown. */
    long open(DataSpec dataSpec) throws IOException;

    int read(byte[] buffer, int offset, int length) throws IOException;

    Uri getUri();

    Map<String, List<String>> getResponseHeaders();

    void close() throws IOException;

    interface Factory {
        DataSource createDataSource();
    }
}
