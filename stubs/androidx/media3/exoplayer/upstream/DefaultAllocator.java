// Stand-in for Media3 (not served here), no player engine: the buffer memory; nothing is held here.
package androidx.media3.exoplayer.upstream;

public final class DefaultAllocator {
    public DefaultAllocator(boolean trimOnReset, int individualAllocationSize) {}
}
