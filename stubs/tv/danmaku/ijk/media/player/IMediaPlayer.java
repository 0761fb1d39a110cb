/*
 * Stand-in for ijkplayer's player interface (the native player is not served): the two listeners
 * that MyService sets.
 */
package tv.danmaku.ijk.media.player;

public interface IMediaPlayer {

    interface OnPreparedListener {
        void onPrepared(IMediaPlayer mp);
    }

    interface OnErrorListener {
        boolean onError(IMediaPlayer mp, int what, int extra);
    }
}
