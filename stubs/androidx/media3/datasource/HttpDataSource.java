// Stand-in for Media3 (not served here), no player engine: an HTTP data source and its errors.
package androidx.media3.datasource;

import java.io.IOException;

public interface HttpDataSource extends DataSource {
    class HttpDataSourceException extends IOException {
        public final DataSpec dataSpec;

        public HttpDataSourceException(String message, IOException cause, DataSpec dataSpec) {
            super(message, cause);
            this.dataSpec = dataSpec;
        }
    }

    /** The server answered with a status of 400 or more. */
    final class InvalidResponseCodeException extends HttpDataSourceException {
        public final int responseCode;

        public InvalidResponseCodeException(int responseCode, String responseMessage, DataSpec dataSpec) {
            super("Response code: " + responseCode + (responseMessage == null ? "" : " " + responseMessage), null, dataSpec);
            this.responseCode = responseCode;
        }
    }
}
