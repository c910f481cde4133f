// Stand-in for Media3 (not served here), no player engine: hears each transfer of a data source.
package androidx.media3.datasource;

public interface TransferListener {
    default void onTransferStart(DataSource source, DataSpec dataSpec, boolean isNetwork) {}

    void onBytesTransferred(DataSource source, DataSpec dataSpec, boolean isNetwork, int bytesTransferred);

    default void onTransferEnd(DataSource source, DataSpec dataSpec, boolean isNetwork) {}
}
