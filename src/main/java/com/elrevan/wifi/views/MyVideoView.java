/*
 * Video player that draws a MediaPlayer's output onto this SurfaceView and forwards the player's
 * events to the hosting context, which must implement MediaPlayerListener. setVideoURI stores the
 * address and builds a fresh player that prepares asynchronously; once prepared, it attaches the
 * surface holder, starts playback and notifies the listener. The surface callbacks and onDestroy
 * release the player and set mPlayer to null. After that, the control methods do nothing and the
 * queries return false or 0 until a new URI is set. mPlayer, isError and bufferPercent are shared
 * between the public methods and the player callbacks.
 */
package com.elrevan.wifi.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.elrevan.wifi.utils.CommonUtil;

import java.io.IOException;

/**
 *
 * @ClassName: MyVideoView
 * @Description: 自定义视频播放器
 */
public class MyVideoView extends SurfaceView {
    private static final String TAG = "MyVideoView";
    private Uri mUri;
    private MediaPlayer mPlayer;
    private Context mContext;
    /**
     * Set by the first onError for the current URI so the listener hears of it once; setVideoURI
     * clears it.
     */
    private boolean isError;
    /**
     * Highest buffering percentage reported so far; initMadiaPlayer sets it to -1 so that even a
     * first update of 0 is passed on.
     */
    private int bufferPercent;

    public MyVideoView(Context context) {
        super(context);
        this.mContext = context;
        initView();
    }

    public MyVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.mContext = context;
        initView();
    }

    public MyVideoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.mContext = context;
        initView();
    }

    private void initView() {
        getHolder().addCallback(new SurfaceHolder.Callback() {
            public void surfaceDestroyed(SurfaceHolder holder) {
                CommonUtil.debug(TAG, "============addCallback=========surfaceDestroyed======");
                // The player is released together with the surface, so once the surface goes away
                // a new setVideoURI is needed before anything plays again.
                if (mPlayer != null) {
                    mPlayer.release();
                    mPlayer = null;
                }
            }

            public void surfaceCreated(SurfaceHolder holder) {
                CommonUtil.debug(TAG, "============addCallback=========surfaceCreated======");
                // Reattaches the display when a player already exists as the surface appears.
                if (mPlayer != null) {
                    mPlayer.setDisplay(getHolder());
                }
            }

            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                CommonUtil.debug(TAG, "============addCallback=========surfaceChanged======");
            }
        });
        getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        getHolder().setKeepScreenOn(true);
        setFocusable(true);
        setFocusableInTouchMode(true);
        requestFocus();
    }

    private void initMadiaPlayer() {
        CommonUtil.debug(TAG, "========initMadiaPlayer======");
        // Any earlier player is reset and released before a new one is made, so each call replaces
        // the previous stream.
        if (mPlayer != null) {
            mPlayer.reset();
            mPlayer.release();
            mPlayer = null;
        }
        bufferPercent = -1;
        try {
            mPlayer = new MediaPlayer();
            mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                public void onPrepared(MediaPlayer mp) {
                    CommonUtil.debug(TAG, "=============onPrepared==========");
                    // Playback begins as soon as preparation finishes, and the listener is told
                    // only after start has been called.
                    start();
                    // The cast throws ClassCastException if the context does not implement
                    // MediaPlayerListener, so the hosting context must implement it.
                    MediaPlayerListener listener = ((MediaPlayerListener) mContext);
                    if (listener != null) {
                        listener.mediaPlayerOnPrepared();
                    }
                }
            });

            mPlayer.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
                @Override
                public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
                    CommonUtil.debug(TAG, "=========onVideoSizeChanged==========");
                    MediaPlayerListener listener = ((MediaPlayerListener) mContext);
                    if (listener != null) {
                        listener.onVideoSizeChanged(width, height);
                    }
                }
            });

            mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                public void onCompletion(MediaPlayer mp) {
                    CommonUtil.debug(TAG, "============onCompletion=========播放完成========");
                    MediaPlayerListener listener = ((MediaPlayerListener) mContext);
                    if (listener != null) {
                        listener.mediaPlayerOnCompletion();
                    }
                }
            });

            mPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    // The failed player is reset before the error is reported; returning false
                    // marks the error as not handled.
                    mp.reset();
                    CommonUtil.debug(TAG, "=onError=what==" + what + "=====extra=====" + extra);
                    MediaPlayerListener listener = ((MediaPlayerListener) mContext);
                    // Only the first error since the last setVideoURI reaches the listener; later
                    // ones only set isError again.
                    if (!isError) {
                        if (listener != null) {
                            listener.mediaPlayerOnError(what, extra);
                        }
                    }
                    isError = true;
                    return false;
                }
            });

            mPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
                @Override
                public void onBufferingUpdate(MediaPlayer mp, int percent) {
                    // Only rising percentages are forwarded: updates of 10, 10, 25 and 20 report
                    // 10 and 25.
                    if (bufferPercent < percent) {
                        bufferPercent = percent;
                        MediaPlayerListener listener = ((MediaPlayerListener) mContext);
                        if (listener != null) {
                            listener.mediaBufferPercent(bufferPercent);
                        }
                    }
                }
            });

            mPlayer.setDataSource(mContext, mUri);
            mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mPlayer.setScreenOnWhilePlaying(true);
            // prepareAsync returns at once and onPrepared fires later, so every listener has to be
            // set before this call.
            mPlayer.prepareAsync();
            CommonUtil.debug(TAG, "===========================");
        } catch (IOException e) {
            CommonUtil.debug(TAG, "localIOException Unable to open content: " + this.mUri);
            CommonUtil.debug(TAG, "localIOException: " + e.toString());
            mPlayer.release();
            mPlayer = null;
            ((MediaPlayerListener) mContext).mediaPlayerOnError(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        } catch (IllegalArgumentException e) {
            CommonUtil.debug(TAG, "IllegalArgumentException Unable to open content: " + this.mUri);
            CommonUtil.debug(TAG, "IllegalArgumentException :" + e.toString());
            mPlayer.release();
            mPlayer = null;
            ((MediaPlayerListener) mContext).mediaPlayerOnError(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // Touches are never consumed, so they pass on to the parent views.
        return false;
    }

    public void setVideoPath(String path) {
        setVideoURI(Uri.parse(path));
    }

    public void setVideoURI(Uri uri) {
        // Clearing isError before building the player lets the next error for this URI reach the
        // listener again.
        this.mUri = uri;
        this.isError = false;
        initMadiaPlayer();
        requestLayout();
        invalidate();
    }

    /**
     * Attaches the surface holder and then starts or resumes playback; play does the same without
     * reattaching the display.
     */
    public void start() {
        if (mPlayer != null) {
            mPlayer.setDisplay(getHolder());
            mPlayer.start();
        }
    }

    public void play() {
        if (mPlayer != null) {
            mPlayer.start();
        }
    }

    public void pause() {
        if (mPlayer != null) {
            mPlayer.pause();
        }
    }

    public void stop() {
        if (mPlayer != null) {
            mPlayer.stop();
        }
    }

    public boolean isPlaying() {
        return mPlayer != null ? mPlayer.isPlaying() : false;
    }

    public int getCurrentPosition() {
        return mPlayer != null ? mPlayer.getCurrentPosition() : 0;
    }

    public int getDuration() {
        return mPlayer != null ? mPlayer.getDuration() : 0;
    }

    /**
     * The seek target is progress/max of the duration. For example, 30 of 100 on a 200000 ms
     * video seeks to 60000 ms. If max is 0, the double result is infinite or NaN and the int
     * cast yields Integer.MAX_VALUE or 0.
     */
    public void seekTo(int progress, int max) {
        if (mPlayer != null) {
            double position = (double) progress * mPlayer.getDuration() / max;
            mPlayer.seekTo((int) position);
        }
    }

    /**
     * Stops, resets and releases the player; the view stays usable, and setVideoURI builds a new
     * player.
     */
    public void onDestroy() {
        CommonUtil.debug(TAG, "=======onDestroy=====");
        if (mPlayer != null) {
            mPlayer.stop();
            mPlayer.reset();
            mPlayer.release();
            mPlayer = null;
        }
    }

    /**
     * Events forwarded from the player: prepared once playback has started, completion, errors
     * with MediaPlayer's what and extra codes, buffering percentages that only rise, and each new
     * video size in pixels.
     */
    public interface MediaPlayerListener {
        void mediaPlayerOnPrepared();

        void mediaPlayerOnCompletion();

        void mediaPlayerOnError(int what, int extra);

        void mediaBufferPercent(int percent);

        void onVideoSizeChanged(int width, int height);
    }
}
