/*
 * Stand-in for ijkplayer's native IjkMediaPlayer, which no registry serves. It plays for real as
 * far as a machine without an audio device can: prepareAsync() opens the http stream or the file
 * on a worker thread and reads its MPEG audio frames with JLayer; once started, each frame is
 * decoded (the samples are dropped) and the position advances in real time.
 */
package tv.danmaku.ijk.media.player;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.Decoder;
import javazoom.jl.decoder.Header;

public class IjkMediaPlayer implements IMediaPlayer {
    private static final int MEDIA_ERROR_UNKNOWN = 1;
    private static final int MEDIA_ERROR_IO = -1004;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private String source;
    private OnPreparedListener onPreparedListener;
    private OnErrorListener onErrorListener;
    /** Raised by stop/reset: a worker of an older source ends and its callbacks are dropped. */
    private int generation;
    private volatile boolean playing;
    private Bitstream bitstream;
    private volatile double position;
    private volatile long duration;
    private volatile long seekTarget = -1;
    private float leftVolume = 1f, rightVolume = 1f;
    private int streamType;

    public void setDataSource(String path) throws IOException {
        source = path;
    }

    public void setOnPreparedListener(OnPreparedListener listener) {
        onPreparedListener = listener;
    }

    public void setOnErrorListener(OnErrorListener listener) {
        onErrorListener = listener;
    }

    public void setAudioStreamType(int streamType) {
        this.streamType = streamType;
    }

    public void setVolume(float left, float right) {
        leftVolume = left;
        rightVolume = right;
    }

    public synchronized void prepareAsync() {
        final String path = source;
        final int token = generation;
        new Thread(new Runnable() {
            @Override
            public void run() {
                play(path, token);
            }
        }, "IjkMediaPlayer").start();
    }

    public synchronized void start() {
        playing = true;
        notifyAll();
    }

    public synchronized void pause() {
        playing = false;
    }

    public synchronized void stop() {
        playing = false;
        generation++;
        notifyAll();
        close();
    }

    public void reset() {
        stop();
        source = null;
        position = 0;
        duration = 0;
        seekTarget = -1;
    }

    public void release() {
        reset();
        onPreparedListener = null;
        onErrorListener = null;
    }

    /** Milliseconds of audio played. */
    public long getCurrentPosition() {
        return (long) position;
    }

    /** A file's length in milliseconds; 0 for a live stream. */
    public long getDuration() {
        return duration;
    }

    /** Moves to the given millisecond of a file; a live stream can't seek. */
    public void seekTo(long msec) {
        if (duration > 0) {
            seekTarget = Math.max(0, Math.min(msec, duration));
        }
    }

    private static boolean isStream(String path) {
        return path.startsWith("http");
    }

    private InputStream open(String path) throws IOException {
        if (!isStream(path)) {
            return new FileInputStream(path);
        }
        URLConnection connection = new URL(path).openConnection();
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        return connection.getInputStream();
    }

    /** Connects outside the lock, so that stop() doesn't wait for a slow server. */
    private Bitstream open(String path, int token) throws IOException {
        InputStream in = open(path);
        synchronized (this) {
            if (token != generation) {
                in.close();
                throw new IOException("stopped");
            }
            close();
            bitstream = new Bitstream(in);
            return bitstream;
        }
    }

    private synchronized void close() {
        if (bitstream != null) {
            try {
                bitstream.close();
            } catch (Exception ignored) {
            }
            bitstream = null;
        }
    }

    /** Waits while paused; false once the source was stopped or reset. */
    private synchronized boolean awaitPlaying(int token) throws InterruptedException {
        while (!playing && token == generation) {
            wait();
        }
        return token == generation;
    }

    private void play(String path, int token) {
        try {
            if (path == null) {
                throw new IOException("no data source");
            }
            Bitstream in = open(path, token);
            Header frame = in.readFrame();
            if (frame == null) {
                throw new IOException("no MPEG audio in " + path);
            }
            if (!isStream(path)) {
                duration = (long) frame.total_ms((int) new File(path).length());
            }
            post(token, null);
            Decoder decoder = new Decoder();
            long anchor = 0;
            boolean waiting = true;
            while (frame != null) {
                if (!playing) {
                    waiting = true;
                }
                if (!awaitPlaying(token)) {
                    return;
                }
                long target = seekTarget;
                if (target >= 0) {
                    seekTarget = -1;
                    if (target < position) {
                        in = open(path, token);
                        position = 0;
                        frame = in.readFrame();
                    }
                    while (frame != null && position + frame.ms_per_frame() <= target) {
                        position += frame.ms_per_frame();
                        in.closeFrame();
                        frame = in.readFrame();
                    }
                    waiting = true;
                    continue;
                }
                if (waiting) {
                    anchor = System.nanoTime() / 1000000 - (long) position;
                    waiting = false;
                }
                decoder.decodeFrame(frame, in);
                in.closeFrame();
                position += frame.ms_per_frame();
                long ahead = anchor + (long) position - System.nanoTime() / 1000000;
                if (ahead > 0) {
                    Thread.sleep(ahead);
                }
                frame = in.readFrame();
            }
        } catch (Exception e) {
            post(token, e);
        }
    }

    /** Calls the prepared listener, or the error listener when error is set, on the main looper. */
    private void post(final int token, final Exception error) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (IjkMediaPlayer.this) {
                    if (token != generation) {
                        return;
                    }
                }
                if (error == null && onPreparedListener != null) {
                    onPreparedListener.onPrepared(IjkMediaPlayer.this);
                } else if (error != null && onErrorListener != null) {
                    onErrorListener.onError(IjkMediaPlayer.this, MEDIA_ERROR_UNKNOWN, MEDIA_ERROR_IO);
                }
            }
        });
    }
}
