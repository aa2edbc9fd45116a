/*
 * Shows an advert's thumbnail and plays its video in a VideoView, with one button that toggles
 * between start and stop. newInstance puts the thumbnail and video URLs into the arguments, and
 * initView reads them back, loads the thumbnail asynchronously, and enables the button only when a
 * video URL is present. videoStatus holds END or PLAYING. The click handler, the completion
 * listener and the error listener all bring it back to END and restore the start icon, so the next
 * click always starts again.
 */
package cn.lanvevia.android.comm.art;

import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import cn.lanvevia.android.comm.R;
import cn.lanvevia.android.comm.base.BaseFragment;
import cn.lanvevia.android.comm.utils.NetImageGetter;

public class AdvertPlayFragment extends BaseFragment {
    private static final int END = 2;
    private static final int PLAYING = 1;
    private static final int UPLOAD_FAIL = 1;
    private static final int UPLOAD_SUCCESS = 0;
    private TextView backBtn;
    /**
     * Starts at END so the first click takes the start branch.
     */
    private int videoStatus = END;
    private ImageView ivThumbnail;
    private ImageView playBtn;
    VideoView videoView;
    MediaController mediaController;

    public static AdvertPlayFragment newInstance(String thumb, String video_source) {
        Bundle args = new Bundle();
        args.putString("thumb", thumb);
        args.putString("video_source", video_source);
        AdvertPlayFragment fragment = new AdvertPlayFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_advert_player;
    }

    @Override
    protected void initView(View rootView) {
        ivThumbnail = (ImageView) rootView.findViewById(R.id.video_crop);
        playBtn = (ImageView) rootView.findViewById(R.id.play);
        // Kept disabled unless a non-empty video URL is set below, so a click cannot start a
        // VideoView that has no source.
        playBtn.setEnabled(false);
        backBtn = (TextView) rootView.findViewById(R.id.back);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getFragmentManager().popBackStack();
            }
        });
        videoView = (VideoView) rootView.findViewById(R.id.videoview);
        String thumb = getArguments().getString("thumb");
        String video_url = getArguments().getString("video_source");
        // An empty thumbnail URL is passed on as null.
        if ("".equals(thumb)) {
            thumb = null;
        }
        NetImageGetter netImageGetter = new NetImageGetter();
        netImageGetter.getNetImage(getActivity(), thumb, new NetImageGetter.OnNotifyBitmap() {
            @Override
            public void notifyBitmap(Bitmap bmp) {
                ivThumbnail.setImageBitmap(bmp);
            }
        });
        if (video_url != null && !"".equals(video_url)) {
            videoView.setVideoURI(Uri.parse(video_url));
            mediaController = new MediaController(getContext());
            // The controller is attached but made invisible, so start and stop go through playBtn.
            mediaController.setVisibility(View.INVISIBLE);
            videoView.setMediaController(mediaController);
            playBtn.setEnabled(true);
        }
        videoView.requestFocus();
        playBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Swaps the thumbnail for the video, switches to the stop icon, then starts
                // playback.
                if (videoStatus == END) {
                    videoView.setVisibility(View.VISIBLE);
                    ivThumbnail.setVisibility(View.INVISIBLE);
                    videoStatus = PLAYING;
                    playBtn.setImageResource(R.drawable.video_recorder_stop_btn);
                    videoView.start();
                } else if (videoStatus == PLAYING) {
                    videoStatus = END;
                    playBtn.setImageResource(R.drawable.video_recorder_start_btn);
                    // Stopping playback releases the player, so the video is set again for the
                    // next start to prepare it.
                    if (videoView.isPlaying()) {
                        videoView.stopPlayback();
                        videoView.setVideoURI(Uri.parse(video_url));
                    }
                }
            }
        });
        // Completion resets the status and icon, so the next click takes the END branch and calls
        // start again.
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                playBtn.setImageResource(R.drawable.video_recorder_start_btn);
                videoStatus = END;
            }
        });
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                Toast.makeText(getContext(), "播放失败", Toast.LENGTH_LONG).show();
                videoStatus = END;
                playBtn.setImageResource(R.drawable.video_recorder_start_btn);
                // Returning false lets VideoView continue with its own error handling after the
                // toast.
                return false;
            }
        });
    }

    @Override
    protected boolean showActionBar() {
        return false;
    }

    @Override
    protected String getActionBarTitle() {
        return null;
    }

    @Override
    protected boolean showRightButton() {
        return false;
    }
}
