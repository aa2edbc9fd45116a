/*
 * Records a clip of up to ten seconds into the cache directory and hands it on to the publish
 * fragment. The camera opens in onResume or when the publish fragment is popped, and it is
 * released in onPause or before that fragment is shown. The preview starts once both the camera
 * and the surface exist, whichever comes second. startRecording unlocks the camera for
 * MediaRecorder and releaseRecorder locks it again, while a Handler ticker advances the bar and
 * stops the recording at MAX_DURATION. The fields recording and videoFile, together with the
 * visible buttons, show whether a clip is being made, exists or is absent.
 */
package cn.lanvevia.android.comm.video;

import android.hardware.Camera;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import cn.lanvevia.android.comm.R;

import java.io.File;
import java.io.IOException;

/**
 * Records a short video (at most MAX_DURATION) with the back camera: the start button starts and
 * stops, the bar shows the time used. A recorded clip can be thrown away (delete) or taken on
 * (enter): then this activity's intent carries it as extra "path" and ReleaseTrendVideoFragment,
 * shown over the recorder, publishes it and finishes the activity. Back from there returns to the
 * recorder with the clip.
 */
@SuppressWarnings("deprecation")
public class VideoNewActivity extends FragmentActivity implements View.OnClickListener, SurfaceHolder.Callback {
    /**
     * Ten seconds in milliseconds. It is both the bar's maximum, so the bar's progress is in ms,
     * and the recorder's own limit.
     */
    private static final int MAX_DURATION = 10 * 1000;
    /**
     * Bar update interval in ms; a full clip gives about 100 updates.
     */
    private static final int TICK = 100;

    private View recorderView;
    private SurfaceView surfaceView;
    private ProgressBar seekBar;
    private ImageView startBtn;
    private ImageView deleteBtn;
    private ImageView enterBtn;

    private Camera camera;
    private MediaRecorder recorder;
    /**
     * Set by the surface callbacks; the preview starts only when this is true and the camera is
     * open.
     */
    private boolean surfaceReady;
    private boolean recording;
    private long startTime;
    /** The recorded clip; null while there is none. */
    private File videoFile;

    private final Handler handler = new Handler();
    private final Runnable ticker = new Runnable() {
        @Override
        public void run() {
            // elapsedRealtime is not moved by wall-clock changes. At 10 030 ms used, the bar is
            // clamped to 10 000 and recording stops.
            long used = SystemClock.elapsedRealtime() - startTime;
            seekBar.setProgress((int) Math.min(used, MAX_DURATION));
            if (used >= MAX_DURATION) {
                stopRecording();
            } else {
                handler.postDelayed(this, TICK);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The inflated root is kept so the whole recorder can be hidden while the publish fragment
        // covers it.
        recorderView = getLayoutInflater().inflate(R.layout.fragment_video_recorder, null);
        setContentView(recorderView);
        surfaceView = (SurfaceView) findViewById(R.id.video_new_surfaceview);
        seekBar = (ProgressBar) findViewById(R.id.video_new_seekbar);
        startBtn = (ImageView) findViewById(R.id.video_new_img_start);
        deleteBtn = (ImageView) findViewById(R.id.video_new_img_delete);
        enterBtn = (ImageView) findViewById(R.id.video_new_img_enter);

        seekBar.setMax(MAX_DURATION);
        surfaceView.getHolder().addCallback(this);
        startBtn.setOnClickListener(this);
        deleteBtn.setOnClickListener(this);
        enterBtn.setOnClickListener(this);
        showClipButtons(false);

        // Back from the publish screen: the recorder is shown and filmed again.
        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                // A count of 0 means the publish fragment was popped; the camera was released when
                // that fragment was shown, so it is reopened here.
                if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
                    recorderView.setVisibility(View.VISIBLE);
                    openCamera();
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // While the publish fragment is on the back stack, the camera stays closed on resume.
        if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
            openCamera();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Recording is stopped before the camera is released, because releaseRecorder locks the
        // camera and needs it to be still open.
        if (recording) {
            stopRecording();
        }
        releaseCamera();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.video_new_img_start) {
            if (recording) {
                stopRecording();
            } else {
                startRecording();
            }
        } else if (id == R.id.video_new_img_delete) {
            // Reachable only while a clip exists, because delete becomes visible only after a
            // successful stop.
            videoFile.delete();
            videoFile = null;
            seekBar.setProgress(0);
            showClipButtons(false);
        } else if (id == R.id.video_new_img_enter) {
            // The clip goes through this activity's intent. The camera is released before the
            // fragment covers the recorder, and the back stack entry lets Back return here.
            getIntent().putExtra("path", videoFile.getAbsolutePath());
            releaseCamera();
            recorderView.setVisibility(View.GONE);
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new ReleaseTrendVideoFragment())
                    .addToBackStack(null)
                    .commit();
        }
    }

    /** Start is offered while there is no clip, delete and enter while there is one. */
    private void showClipButtons(boolean hasClip) {
        startBtn.setVisibility(hasClip ? View.GONE : View.VISIBLE);
        deleteBtn.setVisibility(hasClip ? View.VISIBLE : View.GONE);
        enterBtn.setVisibility(hasClip ? View.VISIBLE : View.GONE);
    }

    private void openCamera() {
        // Called from onResume and on back stack changes, so a repeated call keeps the camera that
        // is already open.
        if (camera != null) {
            return;
        }
        // Camera.open opens the first back-facing camera and returns null when the device has
        // none.
        camera = Camera.open();
        if (camera == null) {
            Toast.makeText(this, "无法打开摄像头", Toast.LENGTH_SHORT).show();
            return;
        }
        // Turns the preview by 90 degrees, the same angle given to the recorder as its orientation
        // hint.
        camera.setDisplayOrientation(90);
        if (surfaceReady) {
            startPreview();
        }
    }

    private void startPreview() {
        try {
            camera.setPreviewDisplay(surfaceView.getHolder());
            camera.startPreview();
        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(this, "无法打开摄像头", Toast.LENGTH_SHORT).show();
        }
    }

    private void releaseCamera() {
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    private void startRecording() {
        if (camera == null) {
            return;
        }
        videoFile = new File(getCacheDir(), "VID_" + System.currentTimeMillis() + ".mp4");
        // Unlocking hands the camera to MediaRecorder; releaseRecorder locks it again for the
        // preview.
        camera.unlock();
        recorder = new MediaRecorder();
        // MediaRecorder requires this order of calls: sources, then output format, then encoders
        // and sizes, then the output file, and all before prepare.
        recorder.setCamera(camera);
        recorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
        recorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        recorder.setVideoSize(640, 480);
        // 1 048 576 bit/s, about 1.3 MB of video for a full ten-second clip.
        recorder.setVideoEncodingBitRate(1024 * 1024);
        recorder.setOrientationHint(90);
        recorder.setMaxDuration(MAX_DURATION);
        recorder.setOutputFile(videoFile.getAbsolutePath());
        recorder.setPreviewDisplay(surfaceView.getHolder().getSurface());
        try {
            recorder.prepare();
            recorder.start();
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            releaseRecorder();
            videoFile = null;
            Toast.makeText(this, "录制失败", Toast.LENGTH_SHORT).show();
            return;
        }
        // The flag and the start time are set only after start succeeds, so the ticker measures
        // from the real start.
        recording = true;
        startTime = SystemClock.elapsedRealtime();
        startBtn.setImageResource(R.drawable.video_recorder_stop_btn);
        handler.post(ticker);
    }

    private void stopRecording() {
        // The ticker is removed first, so it cannot call stopRecording again during this stop.
        handler.removeCallbacks(ticker);
        recording = false;
        startBtn.setImageResource(R.drawable.img_video_new_start);
        boolean recorded = true;
        try {
            recorder.stop();
        } catch (RuntimeException e) {
            // stop() fails when nothing was recorded yet (stopped at once)
            recorded = false;
        }
        releaseRecorder();
        // A recorded clip offers delete and enter; otherwise the empty file is deleted and the bar
        // goes back to 0.
        if (recorded) {
            showClipButtons(true);
        } else {
            videoFile.delete();
            videoFile = null;
            seekBar.setProgress(0);
            Toast.makeText(this, "录制时间太短", Toast.LENGTH_SHORT).show();
        }
    }

    private void releaseRecorder() {
        // Release the recorder first, then lock, which takes the camera back for the preview and
        // for its later release.
        recorder.release();
        recorder = null;
        camera.lock();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // The surface may arrive before or after the camera opens; whichever comes second starts
        // the preview.
        surfaceReady = true;
        if (camera != null) {
            startPreview();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        surfaceReady = false;
        // The preview needs the surface, so it stops when the surface goes, while the camera stays
        // open until onPause.
        if (camera != null) {
            camera.stopPreview();
        }
    }
}
