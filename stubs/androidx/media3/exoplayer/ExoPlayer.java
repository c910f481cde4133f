// Stand-in for Media3's ExoPlayer (not served here). The player engine is not rebuilt and nothing is
// decoded: the player reads the stream through the DataSource that its media source factory gives, on
// one loader thread, and takes BYTES_PER_SECOND bytes as one second of media. It asks its LoadControl
// whether to keep loading and when to start or resume, moves BUFFERING/READY/ENDED and the position
// with the clock while playing at the set speed, renders a "first frame" once READY with a video
// output set, and turns an IOException from the source into the LoadErrorHandlingPolicy's retries
// and then into onPlayerError. No video size is reported, and as nothing is parsed, the tracks and
// whether frames show are what a caller hands in tracksFound and framesShown.
package androidx.media3.exoplayer;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.SurfaceView;
import android.view.TextureView;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.PlaybackParameters;
import androidx.media3.common.Player;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.common.Tracks;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.HttpDataSource;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.exoplayer.source.MediaLoadData;
import androidx.media3.exoplayer.source.TrackGroupArray;
import androidx.media3.exoplayer.trackselection.ExoTrackSelection;
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

/**
 * ExoPlayer here is a class with extra static hooks and a getRenderersFactory accessor, where the
 * library's ExoPlayer is an interface without them. The builder ignores its Context and supplies
 * no default load control or media source factory, so both must be set before prepare, unlike the
 * library's builder. Track selection parameters are only stored and never applied to what plays. A
 * change of playback speed is reported to no listener.
 */
public class ExoPlayer implements Player {
    /** Bytes of stream taken as one second of media. */
    public static final int BYTES_PER_SECOND = 100_000;
    /** The tracks that the engine would find in any media; reported when a player is first ready. */
    public static volatile Tracks tracksFound = Tracks.EMPTY;
    /** Whether the engine would show frames on a video output. */
    public static volatile boolean framesShown = true;
    private static final long TICK_MS = 100;
    /** How long a tick waits, in real time, for the loader to take what it was allowed. */
    private static final long LOADER_WAIT_MS = 50;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    private final DefaultRenderersFactory renderersFactory;
    private final LoadControl loadControl;
    private final DefaultMediaSourceFactory mediaSourceFactory;
    private final Runnable tick = this::tick;
    private final Object loaderLock = new Object();

    private MediaItem mediaItem;
    private long startPositionMs;
    private int state = STATE_IDLE;
    private boolean playWhenReady;
    private boolean playing;
    private boolean loading;
    private boolean rebuffering;
    private boolean frameRendered;
    private boolean released;
    private Object videoOutput;
    private float speed = 1f;
    private long positionMs;
    private long advancedAt;
    private TrackSelectionParameters trackSelectionParameters = TrackSelectionParameters.DEFAULT;
    private Tracks tracks = Tracks.EMPTY;

    // The current load: media from loadStartMs on, its bytes counted by the loader thread.
    private volatile int generation;
    private volatile boolean loaderRunning;
    private volatile long allowedBytes;
    private final AtomicLong loadedBytes = new AtomicLong();
    private long loadStartMs;
    private long durationMs = C.TIME_UNSET;
    private boolean loadEnded;
    private int errorCount;

    protected ExoPlayer(Builder builder) {
        renderersFactory = builder.renderersFactory;
        loadControl = builder.loadControl;
        mediaSourceFactory = builder.mediaSourceFactory;
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    /** The renderers this player would decode with. */
    public DefaultRenderersFactory getRenderersFactory() {
        return renderersFactory;
    }

    public void setMediaItem(MediaItem mediaItem) {
        setMediaItem(mediaItem, 0);
    }

    public void setMediaItem(MediaItem mediaItem, long startPositionMs) {
        this.mediaItem = mediaItem;
        this.startPositionMs = startPositionMs;
    }

    public void prepare() {
        if (released || mediaItem == null) return;
        positionMs = startPositionMs;
        advancedAt = SystemClock.elapsedRealtime();
        frameRendered = false;
        rebuffering = false;
        tracks = Tracks.EMPTY;
        errorCount = 0;
        durationMs = C.TIME_UNSET;
        loadControl.onTracksSelected(parameters(), TrackGroupArray.EMPTY, new ExoTrackSelection[0]);
        startLoading(positionMs);
        setState(STATE_BUFFERING);
        handler.removeCallbacks(tick);
        handler.post(tick);
    }

    public void play() {
        setPlayWhenReady(true);
    }

    public void pause() {
        setPlayWhenReady(false);
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        if (released || this.playWhenReady == playWhenReady) return;
        advance();
        this.playWhenReady = playWhenReady;
        for (Listener l : listeners) l.onPlayWhenReadyChanged(playWhenReady, PLAY_WHEN_READY_CHANGE_REASON_USER_REQUEST);
        updatePlaying();
    }

    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    public void seekTo(long toMs) {
        if (released) return;
        long from = getCurrentPosition();
        positionMs = Math.max(0, toMs);
        if (state != STATE_IDLE && (positionMs < loadStartMs || positionMs > getBufferedPosition())) {
            startLoading(positionMs);
            rebuffering = false;
            setState(STATE_BUFFERING);
        }
        for (Listener l : listeners) {
            l.onPositionDiscontinuity(new PositionInfo(from), new PositionInfo(positionMs), DISCONTINUITY_REASON_SEEK);
        }
    }

    public void setPlaybackSpeed(float speed) {
        advance();
        this.speed = speed;
    }

    public PlaybackParameters getPlaybackParameters() {
        return new PlaybackParameters(speed);
    }

    public void setVideoSurfaceView(SurfaceView surfaceView) {
        setVideoOutput(surfaceView);
    }

    public void setVideoTextureView(TextureView textureView) {
        setVideoOutput(textureView);
    }

    public void clearVideoSurface() {
        setVideoOutput(null);
    }

    private void setVideoOutput(Object output) {
        videoOutput = output;
        frameRendered = false;
        renderFirstFrame();
    }

    public long getCurrentPosition() {
        advance();
        return positionMs;
    }

    public long getBufferedPosition() {
        if (state == STATE_IDLE) return positionMs;
        return loadStartMs + loadedBytes.get() * 1000 / BYTES_PER_SECOND;
    }

    public long getTotalBufferedDuration() {
        return Math.max(0, getBufferedPosition() - getCurrentPosition());
    }

    public long getDuration() {
        return durationMs;
    }

    public int getPlaybackState() {
        return state;
    }

    public boolean isPlaying() {
        return playing;
    }

    public boolean isLoading() {
        return loading;
    }

    public Tracks getCurrentTracks() {
        return tracks;
    }

    public TrackSelectionParameters getTrackSelectionParameters() {
        return trackSelectionParameters;
    }

    public void setTrackSelectionParameters(TrackSelectionParameters parameters) {
        trackSelectionParameters = parameters;
    }

    public void release() {
        released = true;
        generation++;
        handler.removeCallbacks(tick);
        listeners.clear();
        synchronized (loaderLock) {
            loaderLock.notifyAll();
        }
    }

    // ---- the clock ----

    private void advance() {
        long now = SystemClock.elapsedRealtime();
        if (playing) {
            positionMs = Math.max(positionMs, Math.min(positionMs + (long) ((now - advancedAt) * speed), getBufferedPosition()));
        }
        advancedAt = now;
    }

    private void tick() {
        if (released || state == STATE_IDLE) return;
        LoadControl.Parameters p = parameters();
        boolean more = !loadEnded && loadControl.shouldContinueLoading(p);
        setLoading(more);
        allowedBytes = loadedBytes.get() + (more ? BYTES_PER_SECOND : 0);
        if (more) waitForLoader();
        long buffered = getBufferedPosition();
        long position = getCurrentPosition();
        if (loadEnded && position >= buffered) {
            setState(STATE_ENDED);
        } else if (state == STATE_READY && position >= buffered) {
            rebuffering = true;
            setState(STATE_BUFFERING);
        } else if (state != STATE_READY && buffered > position
                && (loadEnded || loadControl.shouldStartPlayback(parameters()))) {
            rebuffering = false;
            setState(STATE_READY);
        }
        if (!released && state != STATE_IDLE) handler.postDelayed(tick, TICK_MS);
    }

    private LoadControl.Parameters parameters() {
        long bufferedMs = state == STATE_IDLE ? 0 : getTotalBufferedDuration();
        return new LoadControl.Parameters(bufferedMs * 1000, speed, playWhenReady, rebuffering, C.TIME_UNSET);
    }

    private void setState(int newState) {
        if (state == newState || released) return;
        advance();
        if (newState == STATE_READY && tracks != tracksFound) {
            tracks = tracksFound;
            for (Listener l : listeners) l.onTracksChanged(tracks);
        }
        state = newState;
        for (Listener l : listeners) l.onPlaybackStateChanged(newState);
        renderFirstFrame();
        updatePlaying();
    }

    private void updatePlaying() {
        boolean now = !released && playWhenReady && state == STATE_READY;
        if (now == playing) return;
        advance();
        playing = now;
        for (Listener l : listeners) l.onIsPlayingChanged(now);
    }

    private void setLoading(boolean now) {
        if (now == loading) return;
        loading = now;
        for (Listener l : listeners) l.onIsLoadingChanged(now);
    }

    private void renderFirstFrame() {
        if (frameRendered || released || state != STATE_READY || videoOutput == null || !framesShown) return;
        frameRendered = true;
        for (Listener l : listeners) l.onRenderedFirstFrame();
    }

    // ---- the loader ----

    private void startLoading(long fromMs) {
        int gen = ++generation;
        loadStartMs = fromMs;
        loadedBytes.set(0);
        allowedBytes = 0;
        loadEnded = false;
        DataSource source = mediaSourceFactory.dataSourceFactory.createDataSource();
        DataSpec spec = new DataSpec(mediaItem.uri, fromMs * BYTES_PER_SECOND / 1000, C.LENGTH_UNSET);
        loaderRunning = true;
        Thread loader = new Thread(() -> load(gen, source, spec), "ExoPlayer:Loader");
        loader.setDaemon(true);
        loader.start();
    }

    private void waitForLoader() {
        long until = System.currentTimeMillis() + LOADER_WAIT_MS;
        synchronized (loaderLock) {
            while (loaderRunning && loadedBytes.get() < allowedBytes) {
                long left = until - System.currentTimeMillis();
                if (left <= 0) return;
                try {
                    loaderLock.wait(left);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }

    private void load(int gen, DataSource source, DataSpec spec) {
        byte[] buffer = new byte[16 * 1024];
        try {
            long length = source.open(spec);
            handler.post(() -> {
                if (gen == generation && length != C.LENGTH_UNSET) durationMs = loadStartMs + length * 1000 / BYTES_PER_SECOND;
            });
            while (gen == generation) {
                synchronized (loaderLock) {
                    long room = allowedBytes - loadedBytes.get();
                    if (room <= 0) {
                        loaderLock.wait(20);
                        continue;
                    }
                }
                int n = source.read(buffer, 0, (int) Math.min(buffer.length, allowedBytes - loadedBytes.get()));
                if (n == C.RESULT_END_OF_INPUT) {
                    handler.post(() -> {
                        if (gen == generation) loadEnded = true;
                    });
                    return;
                }
                if (gen == generation) loadedBytes.addAndGet(n);
                synchronized (loaderLock) {
                    loaderLock.notifyAll();
                }
            }
        } catch (IOException e) {
            handler.post(() -> onLoadError(gen, e));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            try {
                source.close();
            } catch (IOException ignored) {
                // the load is over either way
            }
            if (gen == generation) loaderRunning = false;
            synchronized (loaderLock) {
                loaderLock.notifyAll();
            }
        }
    }

    private void onLoadError(int gen, IOException e) {
        if (gen != generation || released) return;
        // A load that got bytes before failing starts a new count.
        errorCount = loadedBytes.get() > 0 ? 1 : errorCount + 1;
        LoadErrorHandlingPolicy policy = mediaSourceFactory.loadErrorHandlingPolicy;
        long delay = policy.getRetryDelayMsFor(new LoadErrorHandlingPolicy.LoadErrorInfo(
            new MediaLoadData(C.DATA_TYPE_MEDIA, null), e, errorCount));
        if (delay == C.TIME_UNSET || errorCount > policy.getMinimumLoadableRetryCount(C.DATA_TYPE_MEDIA)) {
            generation++;
            setLoading(false);
            setState(STATE_IDLE);
            PlaybackException error = ExoPlaybackException.createForSource(e, errorCodeOf(e));
            for (Listener l : listeners) l.onPlayerError(error);
            return;
        }
        long resumeAtMs = getBufferedPosition();
        handler.postDelayed(() -> {
            if (gen == generation && !released) startLoading(resumeAtMs);
        }, delay);
    }

    private static int errorCodeOf(IOException e) {
        if (e instanceof HttpDataSource.InvalidResponseCodeException) return PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS;
        if (e instanceof SocketTimeoutException || e.getCause() instanceof SocketTimeoutException) {
            return PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT;
        }
        if (e instanceof HttpDataSource.HttpDataSourceException) return PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED;
        return PlaybackException.ERROR_CODE_IO_UNSPECIFIED;
    }

    public static final class Builder {
        private final DefaultRenderersFactory renderersFactory;
        private LoadControl loadControl;
        private DefaultMediaSourceFactory mediaSourceFactory;

        public Builder(Context context) {
            this(context, new DefaultRenderersFactory(context));
        }

        public Builder(Context context, DefaultRenderersFactory renderersFactory) {
            this.renderersFactory = renderersFactory;
        }

        public Builder setLoadControl(LoadControl loadControl) {
            this.loadControl = loadControl;
            return this;
        }

        public Builder setMediaSourceFactory(DefaultMediaSourceFactory mediaSourceFactory) {
            this.mediaSourceFactory = mediaSourceFactory;
            return this;
        }

        public ExoPlayer build() {
            return new ExoPlayer(this);
        }
    }
}
