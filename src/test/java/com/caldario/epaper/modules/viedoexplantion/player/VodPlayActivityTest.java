/*
 * Records each MediaPlayer that Robolectric creates, then plays a video reached through a scanned
 * resource code and checks that the newest player has started. It then downloads the video,
 * compares the saved file with the server's copy, and opens VideoDownloadActivity for the kept
 * video and for an unknown one.
 */
package com.caldario.epaper.modules.viedoexplantion.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.media.MediaPlayer;

import com.caldario.epaper.modules.cordva.VideoDownloadActivity;
import com.caldario.epaper.modules.scan.ui.Scanning;
import com.lecloud.sdk.download.control.DownloadCenter;
import com.lecloud.sdk.download.info.LeDownloadInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;

import phone.Backend;
import phone.Phone;

@RunWith(RobolectricTestRunner.class)
public class VodPlayActivityTest {

    /**
     * The video a resource code links to opens in the player, which streams it from the cloud; on the phone's mobile
     * network it waits for the user's go-ahead, then plays; its download button keeps the video on the phone.
     */
    @Test
    public void videoPlaysAndDownloads() throws Exception {
        List<MediaPlayer> players = new ArrayList<>();
        // The listener must be set before openVideo, or the player the activity creates would not
        // be recorded.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        Phone phone = Scanning.openVideo();
        phone.tap("继续播放");
        // The last player created is taken, since earlier screens may also have created players.
        ShadowMediaPlayer video = Shadow.extract(players.get(players.size() - 1));
        // Either state passes, because the shadow player may already have run to its end when this
        // check runs.
        assertTrue(video.getState() == ShadowMediaPlayer.State.STARTED
                || video.getState() == ShadowMediaPlayer.State.PLAYBACK_COMPLETED);
        assertFalse(phone.screen().contains("继续播放"));

        phone.tap("下载");
        // This polls up to five settles until the download list is non-empty; get(0) below depends
        // on it.
        for (int i = 0; i < 5 && DownloadCenter.getInstances(phone.top()).getDownloadInfoList().isEmpty(); i++) {
            phone.settle();
        }
        LeDownloadInfo kept = DownloadCenter.getInstances(phone.top()).getDownloadInfoList().get(0);
        assertEquals("v123011", kept.getVu());
        // Equal byte lengths show the whole server file was written to the save path.
        assertEquals(new File(Backend.server().store().dataDir(), "videos/v123011.mp4").length(),
                new File(kept.getFileSavePath()).length());

        // the download screen finds it kept; a video the cloud does not have fails
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoDownloadActivity.class)
                .putExtra("INTENT_FLAG_SOURCE", true).putExtra("uuid", kept.getUu()).putExtra("vuid", "v123011");
        phone.start(intent);
        // GONE here means the screen offers no download for a video already kept.
        assertEquals(View.GONE, phone.top().findViewById(com.caldario.epaper.R.id.down_vod_layout).getVisibility());
        phone.back();
        // new Intent(intent) keeps the source flag and uuid and replaces only vuid, so just the
        // video id differs.
        phone.start(new Intent(intent).putExtra("vuid", "v999"));
        assertEquals(View.VISIBLE, phone.top().findViewById(com.caldario.epaper.R.id.down_vod_layout).getVisibility());
        assertTrue(phone.screen().contains("HTTP 404"));
    }
}
