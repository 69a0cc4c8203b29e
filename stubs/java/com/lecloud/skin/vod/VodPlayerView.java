package com.lecloud.skin.vod;

import android.content.Context;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lecloud.sdk.videoview.VideoViewListener;
import com.lecloud.skin.entity.LeViedo;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Stand-in for the unserved lecloud video SDK: only the members this app calls. It stands for
 * the SDK's obfuscated on-demand player view (com.lecloud.skin.b.a.a), under a plain name.
 * <p>
 * A downloaded file (setDataSource(String)) plays in a MediaPlayer on a SurfaceView and reports event 208 when it
 * is ready. A video of the cloud (setDataSource(Bundle) with uuid and vuid) streams from
 * CLOUD/video/VUID.mp4, CLOUD being the system property lecloud.cloud (see DownloadCenter); without
 * it the view only shows that the video is not available. The view's own controls talk to the
 * host through its Handler: what 1 download this video, 2 switch to the episode in arg1,
 * 5 go on playing on a mobile network, 6 screen may turn off, 7 keep the screen on.
 */
public class VodPlayerView extends RelativeLayout {

    private final Handler hostHandler;
    private final SurfaceView videoView;
    private MediaPlayer mediaPlayer;
    private SurfaceHolder surface;
    private final TextView messageView;
    private final TextView actionView;
    private final TextView downloadView;
    private final Set<String> downloadedVuids = new HashSet<String>();
    private VideoViewListener listener;
    private String currentVuid;
    private boolean localSource;
    private boolean prepared;
    private boolean playing;
    private boolean unavailable;
    private int cacheLowWatermark;
    private int cacheHighWatermark;
    private int maxDelayTime;
    private int cachePreSize;
    private int cacheMaxSize;

    public VodPlayerView(Context context, Handler handler, String title) {
        super(context);
        hostHandler = handler;
        setBackgroundColor(Color.BLACK);

        videoView = new SurfaceView(context);
        LayoutParams videoParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        videoParams.addRule(CENTER_IN_PARENT);
        addView(videoView, videoParams);
        videoView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                surface = holder;
                if (mediaPlayer != null) {
                    mediaPlayer.setDisplay(holder);
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                surface = null;
                if (mediaPlayer != null) {
                    mediaPlayer.setDisplay(null);
                }
            }
        });

        LinearLayout center = new LinearLayout(context);
        center.setOrientation(LinearLayout.VERTICAL);
        center.setGravity(Gravity.CENTER);
        LayoutParams centerParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        centerParams.addRule(CENTER_IN_PARENT);
        addView(center, centerParams);
        messageView = new TextView(context);
        messageView.setTextColor(Color.WHITE);
        messageView.setGravity(Gravity.CENTER);
        center.addView(messageView);
        actionView = new TextView(context);
        actionView.setTextColor(Color.parseColor("#35b558"));
        actionView.setPadding(20, 20, 20, 20);
        actionView.setVisibility(GONE);
        center.addView(actionView);

        LinearLayout top = new LinearLayout(context);
        top.setOrientation(LinearLayout.HORIZONTAL);
        top.setGravity(Gravity.CENTER_VERTICAL);
        LayoutParams topParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        topParams.addRule(ALIGN_PARENT_TOP);
        addView(top, topParams);
        TextView titleView = new TextView(context);
        titleView.setTextColor(Color.WHITE);
        titleView.setPadding(20, 10, 20, 10);
        titleView.setText(title);
        top.addView(titleView, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        downloadView = new TextView(context);
        downloadView.setTextColor(Color.WHITE);
        downloadView.setPadding(20, 10, 20, 10);
        downloadView.setText("下载");
        downloadView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                hostHandler.sendEmptyMessage(1);
            }
        });
        top.addView(downloadView);
    }

    /**
     * A player with an episode list: the episodes are shown along the bottom and a tap on one
     * asks the host to switch to it.
     */
    public VodPlayerView(Context context, Handler handler, List<LeViedo> episodes, LeViedo current) {
        this(context, handler, current != null ? current.getTitle() : null);
        if (episodes != null && episodes.size() > 1) {
            LinearLayout bottom = new LinearLayout(context);
            bottom.setOrientation(LinearLayout.HORIZONTAL);
            LayoutParams bottomParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            bottomParams.addRule(ALIGN_PARENT_BOTTOM);
            addView(bottom, bottomParams);
            for (int i = 0; i < episodes.size(); i++) {
                final int index = i;
                TextView episode = new TextView(context);
                episode.setTextColor(episodes.get(i) == current ? Color.parseColor("#35b558") : Color.WHITE);
                episode.setPadding(20, 10, 20, 10);
                episode.setText(String.valueOf(i + 1));
                episode.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        hostHandler.obtainMessage(2, index, 0).sendToTarget();
                    }
                });
                bottom.addView(episode);
            }
        }
    }

    public void setVideoViewListener(VideoViewListener listener) {
        this.listener = listener;
    }

    /**
     * Plays a downloaded file.
     */
    public void setDataSource(String path) {
        prepared = false;
        unavailable = false;
        showMessage("加载中…");
        open(path);
    }

    /**
     * Plays a video of the cloud, given by "uuid" and "vuid".
     */
    public void setDataSource(Bundle bundle) {
        prepared = false;
        currentVuid = bundle.getString("vuid");
        downloadView.setVisibility(localSource || downloadedVuids.contains(currentVuid) ? GONE : VISIBLE);
        String cloud = System.getProperty("lecloud.cloud");
        unavailable = cloud == null || currentVuid == null || currentVuid.isEmpty();
        if (unavailable) {
            showMessage("视频服务不可用");
        } else {
            showMessage("加载中…");
            open(cloud + "/video/" + currentVuid + ".mp4");
        }
    }

    public void resetPlayer() {
        release();
        prepared = false;
        unavailable = false;
        playing = false;
    }

    public void onStart() {
        if (prepared) {
            mediaPlayer.start();
            playing = true;
            actionView.setVisibility(GONE);
            messageView.setVisibility(GONE);
            hostHandler.sendEmptyMessage(7);
        }
    }

    public void onResume() {
        if (prepared && playing) {
            mediaPlayer.start();
        }
    }

    public void onPause() {
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        }
        hostHandler.sendEmptyMessage(6);
    }

    public void onDestroy() {
        release();
        playing = false;
    }

    /**
     * Whether the source is a downloaded file; the download button is hidden for it.
     */
    public void setLocalSource(boolean local) {
        localSource = local;
        downloadView.setVisibility(local ? GONE : VISIBLE);
    }

    /**
     * Marks a video as downloaded.
     */
    public void setDownloadState(boolean downloaded, String vuid) {
        if (downloaded) {
            downloadedVuids.add(vuid);
        } else {
            downloadedVuids.remove(vuid);
        }
        if (vuid != null && vuid.equals(currentVuid)) {
            downloadView.setVisibility(downloaded ? GONE : VISIBLE);
        }
    }

    /**
     * Shows an error; the action button asks the host to download this video.
     */
    public void showErrorTip(String message, String action) {
        showMessage(message);
        actionView.setText(action);
        actionView.setVisibility(VISIBLE);
        actionView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                actionView.setVisibility(GONE);
                hostHandler.sendEmptyMessage(1);
            }
        });
    }

    /**
     * Ready to play on a mobile network: waits until the user agrees to go on.
     */
    public void showMobileNetworkTip() {
        showMessage("当前为移动网络，继续播放将消耗流量");
        actionView.setText("继续播放");
        actionView.setVisibility(VISIBLE);
        actionView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                actionView.setVisibility(GONE);
                hostHandler.sendEmptyMessage(5);
                onStart();
            }
        });
    }

    public void showLoading() {
        if (!prepared && !unavailable) {
            showMessage("加载中…");
        }
    }

    /**
     * Stops the current video before another source is set.
     */
    public void stopPlayback() {
        release();
        prepared = false;
        playing = false;
    }

    public void setCacheWatermark(int high, int low) {
        cacheHighWatermark = high;
        cacheLowWatermark = low;
    }

    public void setMaxDelayTime(int maxDelayTime) {
        this.maxDelayTime = maxDelayTime;
    }

    public void setCachePreSize(int cachePreSize) {
        this.cachePreSize = cachePreSize;
    }

    public void setCacheMaxSize(int cacheMaxSize) {
        this.cacheMaxSize = cacheMaxSize;
    }

    /** Prepares a file or a URL in a new MediaPlayer; ready is reported as event 208. */
    private void open(String source) {
        release();
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                prepared = true;
                messageView.setVisibility(GONE);
                if (listener != null) {
                    listener.onStateResult(208, new Bundle());
                }
            }
        });
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                playing = false;
                hostHandler.sendEmptyMessage(6);
            }
        });
        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                prepared = false;
                showMessage("视频无法播放");
                return true;
            }
        });
        try {
            mediaPlayer.setDataSource(source);
            if (surface != null) {
                mediaPlayer.setDisplay(surface);
            }
            mediaPlayer.prepareAsync();
        } catch (java.io.IOException | RuntimeException e) {
            showMessage("视频无法播放");
        }
    }

    private void release() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    private void showMessage(String message) {
        messageView.setText(message);
        messageView.setVisibility(VISIBLE);
    }
}
