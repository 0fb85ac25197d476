/*
 * Shows a camera preview and records MP4 clips with MediaRecorder. A clip is recorded either while
 * the button is held, or as a continuous chain of segments that a tap turns on and off.
 * setRecorderVisibility opens the camera and sets up the record button for the chosen mode.
 * startRecording creates a timestamped file, makes sure the camera is open, starts the recorder
 * and starts a one-second Timer that drives the progress bar. A segment ends through
 * cancelRecording (stop, release, hide) or finishRecording (stop, release, pass the file path to
 * RecordFinishListener); in continuous mode finishRecording then reopens the camera facing the
 * same way and starts the next segment.
 */
package com.ralnozo.zcgbim.video;

import android.annotation.TargetApi;
import android.content.Context;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Environment;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ralnozo.zcgbim.R;
import com.ralnozo.zcgbim.utils.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 *
 * 视频录制相机  可连续拍摄
 *
 */
public class MovieRecorderView_Continuous extends LinearLayout implements
        MediaRecorder.OnErrorListener {
	private Context context;
    private Camera mCamera;
    private MediaRecorder mediaRecorder;
    private ProgressBar progressBar;// 录制进度条
    private SurfaceHolder mSurfaceHolder;

    /**
     * Ticks once per second while recording; a new Timer is created by each startRecording and
     * cancelled in stopRecorder.
     */
    private Timer mTimer;// 计时器

    /**
     * Whole timer ticks in the current segment; segments ending below 2 are discarded, and it
     * returns to 0 on start and in stopRecorder.
     */
    private int timeCount;// 已录制时间计数

    /**
     * Output file of the current segment, set by createVideoFile; it is null if creation failed,
     * and then startRecorder throws and no recording starts.
     */
    private File mVecordFile = null;// 视频文件
    private RecordFinishListener recordFinishListener;// 录制完成回调接口
    /**
     * Set while the finger is dragged out of bounds during a hold; checked on release and when the
     * time limit is reached.
     */
    private boolean cancelled = false;// 录像是否被取消
    private RelativeLayout mRecordLayout;
    private SurfaceView mSurfaceView;
    private int videoWidth;
    private int videoHeight;
    /**
     * Limit in timer ticks (seconds); it is also the progress bar maximum, so each tick moves the
     * bar one step.
     */
    private int maxDuration;

    /**
     * Decides which camera finishRecording reopens for the next continuous segment.
     */
    private boolean frontCamera = false;// 是否为前置摄像头
    private ImageView iv_self;// 切换前后置摄像头
	/**
	 * True while tap-toggled continuous recording is on; finishRecording chains a new segment and
	 * keeps the view shown only while it is set.
	 */
	private boolean continuousMode = false;
	/**
	 * Segments started in the current continuous session, counting from 1; the too-short toast in
	 * stopContinuousRecord appears only while it is still 1.
	 */
	private int segmentCount = 1;
    private TextView startRecord;

    /**
     * False while the recorder runs and set true first thing in stopRecorder, so a timer tick
     * racing with the cancel stops counting.
     */
    public boolean stoped = false;
    /**
     * Guards finishRecording so that a segment is finished once even if both the timer and the
     * user end it; it also suppresses the too-short toast after a finish.
     */
    private boolean recordingFinished = false;
    private View pb;
    /**
     * Rotation in degrees written into the recorded file: 90 for the back camera, 270 for the
     * front camera.
     */
    private int orientationHint = 90;

    @TargetApi(11)
    public MovieRecorderView_Continuous(Context context, AttributeSet attrs, int defStyle) {
        // Fixes the video at 640x480 and the limit at 10 ticks, then inflates the layout into this
        // view.
        super(context, attrs, defStyle);
	    this.context = context;
        videoWidth = 640;// 定义视频显示的宽高
        videoHeight = 480;// 定义视频显示的宽高
        maxDuration = 10;// 定义最大录制时间
        LayoutInflater.from(context)
                .inflate(R.layout.video_recorder_view_continue, this);
	    mRecordLayout = (RelativeLayout) findViewById(R.id.movieRecorder);
        mSurfaceView = (SurfaceView) findViewById(R.id.surfaceview);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        progressBar.setMax(maxDuration);

        startRecord = (TextView) findViewById(R.id.start_video_recorder);
        pb = findViewById(R.id.pb);
        pb.setVisibility(GONE);
        // 获取SurfaceView容器的生命周期
        mSurfaceHolder = mSurfaceView.getHolder();
        // The camera is opened when the preview surface is created and released when it is
        // destroyed.
        mSurfaceHolder.addCallback(new PreviewSurfaceCallback());
        mSurfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

        iv_self = (ImageView) findViewById(R.id.iv_self);
        // Switches between the back and front camera; each branch sets the orientation hint for
        // the next recorder, and both open methods release any camera already open.
        iv_self.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (frontCamera) {
                    frontCamera = false;
                    orientationHint = 90;
                    try {
                        openCamera();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else {
                    frontCamera = true;
                    orientationHint = 270;
                    try {
                        openFrontCamera();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    public MovieRecorderView_Continuous(Context context) {
        this(context, null);
	    this.context = context;
    }

    public MovieRecorderView_Continuous(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
	    this.context = context;
    }

    // 控件显示或隐藏，continuous 为 true 时使用连续录制模式
    public void setRecorderVisibility(int visibility, boolean continuous) {
	    // Every call resets to the back camera and the first segment; the camera is opened only
	    // when the view becomes visible and none is open yet.
	    try{
		    iv_self.setVisibility(View.VISIBLE);
		    orientationHint = 90;
		    segmentCount = 1;
		    frontCamera = false;
		    if (visibility == VISIBLE && mCamera == null) {
		        openCamera();
		    }
		    // Continuous mode always starts off; only one of the click or touch handlers is left
		    // installed, because the other one is cleared.
		    continuousMode = false;
		    if (continuous)
		    {
		        startRecord.setText(getResources().getString(
		                R.string.start_continuity_video));
		        startRecord.setOnTouchListener(null);
		        startRecord.setOnClickListener(new OnClickListener() {
		            @Override
		            public void onClick(View v) {
		                // The first tap starts a segment, hides the camera switch and keeps the
		                // screen on; the next tap ends the chain through stopContinuousRecord.
		                continuousMode = !continuousMode;
		                if (continuousMode) {
		                    iv_self.setVisibility(View.GONE);
		                    startRecord.setText(getResources().getString(
		                            R.string.close_continuity_video));
		                    startRecording();
		                    setKeepScreenOn(true);
		                } else {
		                    stopContinuousRecord();
		                }
		            }
		        });

		    } else {
		        startRecord.setText(getResources().getString(R.string.press_on_shot));
		        startRecord.setOnClickListener(null);
		        startRecord.setOnTouchListener(new OnTouchListener() {
		            @Override
		            public boolean onTouch(View v, MotionEvent event) {
		                // Coordinates are relative to the button and are used only for the
		                // drag-out cancel check.
		                int x = (int) event.getX();
		                int y = (int) event.getY();
		                switch (event.getAction()) {
		                case MotionEvent.ACTION_DOWN:
		                    startRecording();
		                    iv_self.setVisibility(GONE);
		                    break;
		                case MotionEvent.ACTION_MOVE:
		                    if (isOutOfBounds(x, y)) {
		                        cancelled = true;
		                        startRecord.setText(getResources().getString(
		                                R.string.str_move_want_cancel));
		                    } else {
		                        cancelled = false;
		                        startRecord.setText(getResources().getString(
		                                R.string.press_on_shot));
		                    }
		                    break;
		                case MotionEvent.ACTION_UP:
		                    if (cancelled) {
		                        cancelRecording();
		                    } else if (timeCount < 2) {
		                        cancelRecording();
		                        // If the limit already finished the clip, stopRecorder has reset
		                        // timeCount to 0, so this branch runs; recordingFinished then
		                        // suppresses the toast.
		                        if (!recordingFinished)
		                            Toast.makeText(
		                                    context,
		                                    context.getResources()
		                                            .getString(R.string.time_too_short),
		                                    Toast.LENGTH_SHORT).show();
		                    } else {
		                        finishRecording();
		                    }
		                    break;
		                default:
		                    break;
		                }
		                return false;
		            }
		        });
		    }
	    } catch (Exception e) {
		    e.printStackTrace();
	    }

        // Visibility is applied even if the setup above threw, because the catch swallows the
        // exception.
        super.setVisibility(visibility);
    }

    /**
     * 预热录像机：创建一次后释放（聊天界面首次打开时调用）
     */
    public void prepareRecorder() {
        // Creates a MediaRecorder and releases it at once, which leaves mediaRecorder null.
        mediaRecorder = new MediaRecorder();
        releaseRecorder();
    }

    /**
     * 预热相机：打开并开始预览后释放，本控件此时未显示
     */
    public void startPreview() throws IOException {
        // Opens the camera with preview and releases it straight away, which leaves mCamera null.
        openCamera();
        releaseCamera();
    }

    private boolean isOutOfBounds(int x, int y) {
        // Horizontally the bound is exactly the view width; vertically there are 50 pixels of
        // slack. For example, with height 100, y = 150 is inside and y = 151 is out.
        if (x < 0 || x > getWidth() || y < -50 || y > getHeight() + 50) {
            return true;
        } else {
            return false;
        }
    }

    public void stopContinuousRecord() {
        setKeepScreenOn(false);
        // The mode is cleared before finishRecording runs, so no next segment is chained.
        continuousMode = false;
        startRecord.setText(context.getResources()
                .getString(R.string.start_continuity_video));

        if (timeCount < 2) {
            cancelRecording();
            // Below 2 ticks the current segment is cancelled; the toast appears only when the very
            // first segment was cut short.
            if (!recordingFinished && segmentCount < 2)
                Toast.makeText(
                        context,
                        context.getResources().getString(R.string.time_too_short),
                        Toast.LENGTH_SHORT).show();
        } else {
            finishRecording();
        }
    }

    // 初始化摄像头
    private void openCamera() throws IOException {
        // Every failure releases the camera and is swallowed, so the method returns with mCamera
        // null instead of throwing.
        try {
            if (mCamera != null) {
                releaseCamera();
            }
            try {
                mCamera = Camera.open();
            } catch (Exception e) {
                e.printStackTrace();
                releaseCamera();
            }
            if (mCamera != null) {
                configureCamera();
                // The preview is rotated for portrait display; the rotation of the recorded file
                // comes from orientationHint instead.
                mCamera.setDisplayOrientation(90);
                mCamera.setPreviewDisplay(mSurfaceHolder);
                mCamera.startPreview();
                // Unlocks the camera so that MediaRecorder.setCamera can use it; releaseCamera
                // locks it again before releasing it.
                mCamera.unlock();
            }
        } catch (Exception e) {
            releaseCamera();
            e.printStackTrace();
        }
    }

    // 打开前置摄像头
    private void openFrontCamera() throws IOException {
        try {
            // Sets frontCamera itself, so continuous chaining reopens the front camera.
            frontCamera = true;
            if (mCamera != null) {
                releaseCamera();
            }

            try {
                int cameraId;
                android.hardware.Camera.CameraInfo cameraInfo;
                int numberOfCameras;
                // Scans camera ids for front-facing ones; with none found, mCamera stays null and
                // nothing below is configured.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.GINGERBREAD) {
                    numberOfCameras = Camera.getNumberOfCameras();
                    for (int i = 0; i < numberOfCameras; i++) {
                        cameraInfo = new Camera.CameraInfo();
                        Camera.getCameraInfo(i, cameraInfo);
                        if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                            cameraId = i;
                            mCamera = Camera.open(cameraId);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                releaseCamera();
            }
            if (mCamera != null) {
                configureCamera();
                // The same portrait preview rotation is used for the front camera; its recorded
                // rotation comes from orientationHint (270).
                mCamera.setDisplayOrientation(90);
                mCamera.setPreviewDisplay(mSurfaceHolder);
                mCamera.startPreview();
                mCamera.unlock();
            }
        } catch (Exception e) {
	        releaseCamera();
            e.printStackTrace();
        }

    }

    /**
     * Reads the parameters, picks a preview size near the video size, requests portrait
     * orientation and continuous-video focus when supported, then applies everything with one
     * setParameters call.
     */
    private void configureCamera() {
        if (mCamera != null) {
            Camera.Parameters parameters = mCamera
                    .getParameters();
            List<Camera.Size> suppoertedPreviewSizes = parameters
                    .getSupportedPreviewSizes();
            parameters.getSupportedVideoSizes();
            Camera.Size camerasize = parameters.getPreferredPreviewSizeForVideo();
            if (suppoertedPreviewSizes != null) {
                // Passes the larger dimension as width, giving 640x480 in landscape order to match
                // the camera's size list.
                camerasize = findBestPreviewSize(suppoertedPreviewSizes,
                        Math.max(videoWidth, videoHeight), Math.min(videoWidth,
                                videoHeight));
            }

            parameters.set("orientation", "portrait");
            parameters.setPreviewSize(camerasize.width, camerasize.height);
            if (parameters.getSupportedFocusModes().contains(
                    Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                parameters
                        .setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
            }
            mCamera.setParameters(parameters);
        }
    }

    /**
     * Two passes. The first keeps sizes whose aspect ratio is within 0.1 of the target and picks
     * the nearest height; if none qualifies, the second pass takes the nearest height among all
     * sizes. Ties keep the earlier entry, and a null list gives null. Example with target 640x480
     * (ratio 1.33): from 1280x720, 800x600 and 640x480, the result is 640x480 (height difference
     * 0); from only 1280x720 and 1920x1080, the fallback picks 1280x720 (240 against 600).
     */
    private Camera.Size findBestPreviewSize(
            List<Camera.Size> videoSizes,
            int targetWidth, int targetHeight) {
        double targetRatio = (double) targetWidth / targetHeight;
        Camera.Size optionSize = null;
        double minDiffHeight = Double.MAX_VALUE;
        if (videoSizes == null) {
            return optionSize;
        }
        for (Camera.Size size : videoSizes) {
            double ratio = (double) size.width / size.height;
            if (Math.abs(ratio - targetRatio) > 0.1)
                continue;
            if (Math.abs(size.height - targetHeight) < minDiffHeight) {
                optionSize = size;
                minDiffHeight = Math.abs(size.height - targetHeight);
            }
        }
        if (optionSize == null) {
            minDiffHeight = Double.MAX_VALUE;
            for (Camera.Size size : videoSizes) {
                if (Math.abs(size.height - targetHeight) < minDiffHeight) {
                    optionSize = size;
                    minDiffHeight = Math.abs(size.height - targetHeight);
                }
            }
        }
        return optionSize;
    }

    /**
     * 釋放Camera
     */
    private void releaseCamera() {
        // Does nothing when no camera is open; otherwise it locks the camera back from the
        // recorder before releasing it.
        try {
            if (mCamera != null) {
                mCamera.stopPreview();
                mCamera.lock();
                mCamera.setPreviewCallback(null);
                mCamera.setPreviewDisplay(null);
                mCamera.release();
                mCamera = null;

            }
        } catch (Exception e) {
            // Even when cleanup fails, the camera is released and the field is cleared, so later
            // opens start fresh.
            if (mCamera != null) {
                mCamera.release();
            }
            mCamera = null;
            e.printStackTrace();
        }

    }

    /**
     * 创建录制视频的存储文件
     */
    private void createVideoFile() {
        // Creates the video folder if it is missing; the millisecond timestamp gives each segment
        // its own file.
        File videoRoot = new File(FileUtils.rootPath + "video/");
        if (!videoRoot.exists()) {
            videoRoot.mkdirs();
        }
        String filePath = FileUtils.rootPath
                +"video/recording" + System.currentTimeMillis() + ".mp4";
        try {
            mVecordFile = new File(filePath);
	        mVecordFile.createNewFile();
            Log.d("Path:", mVecordFile.getAbsolutePath());
        } catch (IOException e) {
            e.printStackTrace();
            mVecordFile = null;

        }
    }

    /**
     * 创建MediaRecorder对象
     */
    private void startRecorder() throws IOException {

        // Throwing here makes startRecording skip the timer when no file exists.
        if (mVecordFile == null) {
            throw new IOException("video file not created");
        }
        stoped = false;
        // The MediaRecorder setters must run in this order: camera and sources, then output
        // format, then encoders and size, then output file, prepare and start.
        mediaRecorder = new MediaRecorder();
        mediaRecorder.reset();
        if (mCamera != null)
            mediaRecorder.setCamera(mCamera);
        mediaRecorder.setOnErrorListener(this);
        mediaRecorder.setPreviewDisplay(mSurfaceHolder.getSurface());

        mediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
        mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        mediaRecorder.setVideoSize(videoWidth, videoHeight);
        // 512 * 1024 = 524288 bits per second.
        mediaRecorder.setVideoEncodingBitRate(512 * 1024);
	    mediaRecorder.setOrientationHint(orientationHint);
        // One manufacturer, matched by name, gets H.264 explicitly; every other device gets the
        // default encoder.
        if (Build.MANUFACTURER.equalsIgnoreCase("meizu"))
            mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
        else
            mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.DEFAULT);
        mediaRecorder.setOutputFile(mVecordFile.getAbsolutePath());
        mediaRecorder.prepare();
        // A failed start releases the recorder and is rethrown as IOException, so startRecording
        // does not start the timer.
        try {

            mediaRecorder.start();
        } catch (IllegalStateException e) {
            e.printStackTrace();
            releaseRecorder();
            throw new IOException(e);
        } catch (RuntimeException e) {
            e.printStackTrace();
            releaseRecorder();
            throw new IOException(e);
        } catch (Exception e) {
            e.printStackTrace();
            releaseRecorder();
            throw new IOException(e);
        }
    }


    /**
     * 获取录制结束回调
     *
     * @return
     */
    public RecordFinishListener getmOnRecordFinishListener() {
        return recordFinishListener;
    }

    /**
     * 录制完成回调
     */
    public interface RecordFinishListener{
        void onRecordFinished(String filepath);
    }

    /**
     * 设置录制结束回调接口
     *
     */
    public void setmOnRecordFinishListener(RecordFinishListener mOnRecordFinishListener) {
        this.recordFinishListener = mOnRecordFinishListener;
    }

    /**
     * 开始录制视频
     *
     */
    public void startRecording() {
        // Clears the finish guard for the new segment; the file is created before the camera is
        // opened.
        recordingFinished = false;
        createVideoFile();
        try {
            // 打开相机
            if (mCamera == null) {
                openCamera();
            }
            // 创建录制视频对象
            startRecorder();
            timeCount = 0;
            mTimer = new Timer();
            // 定时器任务
            mTimer.schedule(new TimerTask() {

                @Override
                public void run() {
                    if (!stoped) {
                        timeCount++;
                        progressBar.setProgress(timeCount);// 设置进度条
                        // The equality test fires once; the finish that follows cancels the timer
                        // in stopRecorder.
                        if (timeCount == maxDuration)// 达到最长录制时间
                        {
                            post(new Runnable() {
                                @Override
                                public void run() {
                                    // A drag outside the bounds when time runs out discards the
                                    // clip instead of delivering it.
                                    if (cancelled) {
                                        cancelRecording();
                                    } else {
                                        finishRecording();
                                    }
                                }
                            });
                        }
                    }
                }
            }, 0, 1000);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 取消录制
     *
     */
    public void cancelRecording() {

        try {
            // Does not call the listener or set recordingFinished; stops and releases the recorder
            // before the camera it uses.
            iv_self.setVisibility(VISIBLE);
            setVisibility(View.GONE);// 隐藏相机
            stopRecorder();
            releaseRecorder();
            releaseCamera();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 录制完成
     *
     */
    private void finishRecording() {
        try {
            // Makes a second call for the same segment, from the timer or the user, do nothing.
            if (!recordingFinished) {
                recordingFinished = true;
	            if (!continuousMode)
	                setVisibility(View.GONE);// 隐藏相机
	            // The recorder is stopped before the listener gets the path, so the file is
	            // complete when it is reported.
	            stopRecorder();
	            releaseRecorder();
	            releaseCamera();

	            if (recordFinishListener != null && mVecordFile != null) {
	                recordFinishListener.onRecordFinished(mVecordFile.getPath());
	            }
	            // In continuous mode this reopens the camera facing the same way, counts the
	            // segment and starts the next one; startRecording resets recordingFinished.
	            if (frontCamera) {
	                if (continuousMode) {
	                    segmentCount++;
	                    openFrontCamera();
	                    startRecording();
	                }
	            } else {
	                if (continuousMode) {
	                    segmentCount++;
	                    openCamera();
	                    startRecording();
	                }
	            }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void stopRecorder() {
        try {
            stoped = true;
            if (mTimer != null) {
                // Cancelling the timer stops further ticks; the flag above covers a tick that is
                // already running.
                mTimer.cancel();
            }

            if (mediaRecorder != null) {
                // 设置后不会崩
                mediaRecorder.setOnErrorListener(null);
                mediaRecorder.setOnInfoListener(null);
                mediaRecorder.setPreviewDisplay(null);
                try {
                    // Blocks the calling thread for 500 ms before stop(); a stop() failure, which
                    // the platform raises when no valid data was recorded, is logged and ignored.
                    SystemClock.sleep(500L);
                    mediaRecorder.stop();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                } catch (RuntimeException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
            timeCount = 0;
            // The progress bar clears one second later, so the final value stays visible briefly.
            postDelayed(new Runnable() {

                @Override
                public void run() {
                    try {
                        progressBar.setProgress(0);// 设置进度条
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, 1000);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * 释放MediaRecorder
     */
    private void releaseRecorder() {
        try {

            // Does nothing without a recorder; the field is nulled even when release throws.
            if (mediaRecorder != null) {
                mediaRecorder.setOnErrorListener(null);
                try {
                    mediaRecorder.release();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            mediaRecorder = null;
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * 获取已录制时间
     *
     * @return
     */
    public int getTimeCount() {
        return timeCount;
    }

    public File getmVecordFile() {
        return mVecordFile;
    }

    @Override
    public void onError(MediaRecorder mr, int what, int extra) {
        // Only resets the failing recorder; the timer and flags are left as they are.
        if (mr != null) {

            try {
                mr.reset();

            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * SurfaceView的监听器
     *
     */
    private class PreviewSurfaceCallback implements SurfaceHolder.Callback {

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            try {
                // Opening here replaces any camera that is already open.
                openCamera();
            } catch (IOException e) {

                e.printStackTrace();
            }
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width,
                                   int height) {//手机自动旋转 不做处理
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            // Releases the camera when the preview surface goes away; surfaceCreated reopens it.
            releaseCamera();
        }

    }
}
