package com.bridato.syncdrive.android.ui.gui.custom;

import android.app.Activity;
import android.media.MediaPlayer;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.VideoView;

import com.minonia.util.Log;

/**
 * Plays the video shown on the source side while the transfer runs, in the VideoView of the
 * progress screen, and reports start, completion and errors to a listener.
 */
public class MctVideoPlayer {

    private static final String TAG = "MctVideoPlayer";

    public interface VideoPlayerListener {
        void onVideoCompletion();

        void onVideoStarted();

        void onError(int what, int extra);
    }

    private final VideoView mVideoView;
    private final Log mLog;
    private VideoPlayerListener mListener;
    private boolean mLoopVideo;
    private String mVideoUrl;
    private int mPausedPosition = -1;

    public MctVideoPlayer(Activity activity, VideoView videoView, Log log) {
        mVideoView = videoView;
        mLog = log;
    }

    public void setLoopVideo(boolean loopVideo) {
        mLoopVideo = loopVideo;
    }

    public void setVideoURL(String url) {
        mVideoUrl = url;
    }

    public void setPlayerListener(VideoPlayerListener listener) {
        mListener = listener;
    }

    public void startVideo() {
        if (mVideoView == null || TextUtils.isEmpty(mVideoUrl)) {
            mLog.d(TAG, "startVideo(): no view or no url, nothing to play");
            if (mListener != null) {
                mListener.onError(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
            }
            return;
        }
        mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mp.setLooping(mLoopVideo);
                mVideoView.start();
                if (mListener != null) {
                    mListener.onVideoStarted();
                }
            }
        });
        mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if (mListener != null) {
                    mListener.onVideoCompletion();
                }
            }
        });
        mVideoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                mLog.w(TAG, "video error what=%d extra=%d", what, extra);
                if (mListener != null) {
                    mListener.onError(what, extra);
                }
                return true;
            }
        });
        mLog.d(TAG, "startVideo(): %s, loop=%b", mVideoUrl, mLoopVideo);
        mVideoView.setVideoURI(Uri.parse(mVideoUrl));
        mVideoView.requestFocus();
    }

    public void stopVideo() {
        if (mVideoView != null) {
            mVideoView.stopPlayback();
        }
        mPausedPosition = -1;
    }

    public void onPauseVideoPlay() {
        if (mVideoView != null && mVideoView.isPlaying()) {
            mPausedPosition = mVideoView.getCurrentPosition();
            mVideoView.pause();
        }
    }

    public void resumeVideoPlay() {
        if (mVideoView != null && mPausedPosition >= 0) {
            mVideoView.seekTo(mPausedPosition);
            mVideoView.start();
            mPausedPosition = -1;
        }
    }
}
