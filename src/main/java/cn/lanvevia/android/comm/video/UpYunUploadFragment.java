/*
 * Preview of a chosen video before it is uploaded. newInstance keeps the VideoInfo and also its
 * path in the arguments; initView rebuilds a VideoInfo from that path when none is set, shows its
 * thumbnail, and prepares a VideoView whose controller is hidden. The play button toggles between
 * PLAYING and END; on the first tap the video view takes the thumbnail's place. Pick starts
 * UpYunUploadService with the path and app type and finishes the activity, so the upload carries
 * on in the service. Back pops the back stack, or finishes the activity when the stack is empty.
 */
package cn.lanvevia.android.comm.video;

import android.content.Intent;
import android.media.MediaPlayer;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import cn.lanvevia.android.comm.R;
import cn.lanvevia.android.comm.base.BaseFragment;
import cn.lanvevia.android.comm.base.Constants;
import cn.lanvevia.android.comm.bean.VideoInfo;

public class UpYunUploadFragment extends BaseFragment {
    private static final int PLAYING = 1;
    private static final int END = 2;
    private TextView backBtn;
    private ImageView ivThumbnail;
    private TextView pickBtn;
    private ImageView playBtn;
    private VideoInfo videoInfo;
    VideoView videoView;
    MediaController mediaController;
    /**
     * Starts at END, so the first tap on play starts playback.
     */
    private int videoStatus = END;
    /**
     * The video's path is kept in the arguments too, so a fragment recreated by the system makes
     * its videoInfo again from it in initView.
     */
    static UpYunUploadFragment newInstance(VideoInfo videoInfo){
        UpYunUploadFragment newFragment = new UpYunUploadFragment();
        newFragment.videoInfo = videoInfo;
        Bundle args = new Bundle();
        args.putString("path", videoInfo.getPath());
        newFragment.setArguments(args);
        return newFragment;
    }
    @Override
    protected int getLayoutId() {
        return R.layout.fragment_upyun_upload;
    }

    @Override
    protected void initView(View rootView) {
        if (videoInfo == null) {
            String path = getArguments().getString("path");
            // createVideoThumbnail returns null for a file it can't decode, and
            // setImageBitmap(null) then leaves the image empty.
            videoInfo = new VideoInfo(null, path, 0, ThumbnailUtils.createVideoThumbnail(path, MediaStore.Video.Thumbnails.MINI_KIND));
        }
        ivThumbnail = (ImageView) rootView.findViewById(R.id.video_crop);
        ivThumbnail.setImageBitmap(videoInfo.getThumbnail());
        backBtn = (TextView) rootView.findViewById(R.id.back);
        playBtn = (ImageView) rootView.findViewById(R.id.play);
        videoView = (VideoView) rootView.findViewById(R.id.videoview);
        pickBtn = (TextView) rootView.findViewById(R.id.pick);
        String url = videoInfo.getPath();
        videoView.setVideoURI(Uri.parse(url));
        mediaController = new MediaController(getContext());
        // The controller stays attached but invisible; playback is driven by playBtn.
        mediaController.setVisibility(View.INVISIBLE);
        videoView.setMediaController(mediaController);
        videoView.requestFocus();
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentManager fragmentManager = getFragmentManager();
                // An empty back stack means this fragment is the activity's first screen, so the
                // activity finishes.
                if (fragmentManager.getBackStackEntryCount() == 0){
                    getActivity().finish();
                }else {
                    getFragmentManager().popBackStack();
                }
            }
        });
        playBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (videoView.getVisibility()!=View.VISIBLE) {
                    // The video view copies the thumbnail's layout params so it fills the same
                    // box; this runs once, on the first tap.
                    videoView.setLayoutParams(ivThumbnail.getLayoutParams());
                    videoView.setVisibility(View.VISIBLE);
                    ivThumbnail.setVisibility(View.INVISIBLE);
                }
                if (videoStatus == END) {
                    ivThumbnail.setVisibility(View.INVISIBLE);
                    videoStatus = PLAYING;
                    playBtn.setImageResource(R.drawable.video_recorder_stop_btn);
                    videoView.start();
                    // The completion listener puts the state back to END, so the next tap plays
                    // again from the start.
                    videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            playBtn.setImageResource(R.drawable.video_recorder_start_btn);
                            videoStatus = END;
                        }
                    });
                } else if (videoStatus == PLAYING) {
                    // If the player isn't playing yet, for example still preparing, only the state
                    // and icon change.
                    videoStatus = END;
                    playBtn.setImageResource(R.drawable.video_recorder_start_btn);
                    // stopPlayback releases the player, so the URI is set again for a later start.
                    if (videoView.isPlaying()) {
                        videoView.stopPlayback();
                        videoView.setVideoURI(Uri.parse(url));
                    }
                }

            }
        });
        pickBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The service takes the path and client type as extras and runs on after this
                // activity closes.
                Intent intent = new Intent(getActivity(), UpYunUploadService.class);
                intent.setAction(UpYunUploadService.ACTION_UPLOAD);
                intent.putExtra("EXTRA_LOCAL_PATH", videoInfo.getPath());
                intent.putExtra("EXTRA_APP_TYPE", Constants.CLIENT_TYPE.getType());
                getActivity().startService(intent);
                UpYunUploadFragment.this.getActivity().finish();
            }
        });
    }

    @Override
    protected boolean showActionBar() {
        return true;
    }

    @Override
    protected String getActionBarTitle() {
        return "视频预览";
    }

    @Override
    protected boolean showRightButton() {
        return false;
    }
}
