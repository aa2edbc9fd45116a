/*
 * Plays the video whose URI comes as the launching intent's data, in a full-screen VideoView with
 * a media controller and a close button that finishes the activity. A cancelable progress dialog
 * shows while the video buffers. When the player is prepared, the listener asks for landscape if
 * the video is wider than tall and portrait otherwise, then starts playback and closes the dialog.
 * On a playback error the dialog is only closed.
 */
package cn.lanvevia.android.comm.video;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.VideoView;

import cn.lanvevia.android.comm.R;

public class PlayVideoActivity extends Activity {
    private ProgressDialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.video_activity_play_video);
        VideoView videoView = (VideoView) findViewById(R.id.videoview);

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER);
        videoView.setLayoutParams(params);
        MediaController mediaController = new MediaController(this);
        findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        videoView.setMediaController(mediaController);
        final Uri url = getIntent().getData();
        // The dialog is indeterminate and cancelable, so back can close it before buffering ends;
        // both listeners below dismiss it.
        dialog = ProgressDialog.show(this, null, "正在缓冲。。。", true, true);
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                int orientation = getRequestedOrientation();
                // A 1280x720 video asks for landscape; a square one falls to the else branch and
                // asks for portrait.
                if (mp.getVideoWidth() > mp.getVideoHeight()) {
                    // A request is made only when the requested orientation differs from the one
                    // already set.
                    if (orientation != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                } else {
                    if (orientation != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                }
                mp.start();
                dialog.dismiss();
            }
        });
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                dialog.dismiss();
                // Returning false leaves the error unhandled here, so VideoView goes on with its
                // own error handling.
                return false;
            }
        });
        // The URI is set last, after both listeners are attached.
        videoView.setVideoURI(url);
    }

}
