/*
 * Hold-to-record voice messages driven by an image button. After init, holding the button for 1000
 * ms plays a start sound and begins a Vorbis-in-WebM recording to a file in the public Downloads
 * directory. Releasing or cancelling the touch cancels a start that has not fired yet, plays an
 * end sound, stops the recorder and passes the file path to the Callback. startRecording and
 * stopRecording share mRecorder and mFileName, and the null check on mRecorder marks whether a
 * recording is in progress. The gesture-listener methods consume nothing.
 */
package com.vallelia.app.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.GestureDetectorCompat;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.vallelia.app.R;
import com.vallelia.app.vorbis.recorder.VorbisRecorder;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;

public class VoiceMessages extends Activity implements GestureDetector.OnGestureListener,
        GestureDetector.OnDoubleTapListener {

    /**
     * This request code goes with the RECORD_AUDIO permission request made on mActivity.
     */
    private static final int REQUEST_RECORD_AUDIO_PERMISSION = 200;
    ImageView mButton;
    Activity mActivity;
    Context mContext;
    Callback mCallback;
    private GestureDetectorCompat mDetector;
    VorbisRecorder vorbisRecorder;
    /**
     * This starts true and is flipped each time recording really starts.
     */
    boolean mStartRecording = true;
    private MediaRecorder mRecorder = null;
    private MediaPlayer mPlayer = null;
    private OpusRecorder opusRecorder;

    /**
     * The constructor only stores its arguments. init must be called to attach the touch handling
     * to the button.
     */
    public VoiceMessages(Activity activity, Context context, ImageView button, Callback callback) {
        this.mActivity = activity;
        this.mButton = button;
        this.mContext = context;
        this.mCallback = callback;
    }

    /**
     * Handler() binds to the looper of the thread that builds this object, so mLongPressed later
     * runs on that thread.
     */
    final Handler handler = new Handler();

    private void initButton() {
        mButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    // Recording starts only if the press lasts 1000 ms, because a release before
                    // then removes this pending callback.
                    handler.postDelayed(mLongPressed, 1000);
                }
                // A cancelled gesture ends the hold like a release.
                if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    // The end sound and toast play even when the hold was too short to start a
                    // recording. In that case stopRecording returns at its null check.
                    handler.removeCallbacks(mLongPressed);
                    MediaPlayer mp = MediaPlayer.create(mContext, R.raw.end_voice_message);
                    // Each sound gets its own player, which is released when playback completes.
                    mp.setOnCompletionListener(MediaPlayer::release);
                    mp.start();
                    Toast.makeText(mActivity, "Finish Recording...", Toast.LENGTH_SHORT).show();
                    stopRecording();
                }
                // Every event is consumed, so the button receives the whole gesture, including the
                // release that stops recording.
                return true;
            }
        });

    }

    @Override
    public boolean onDown(MotionEvent e) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent event) {
        Toast.makeText(mActivity, "on Down", Toast.LENGTH_SHORT).show();
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }

    private boolean checkPerAudio() {
        boolean granted = false;
        // The runtime check applies only on API 23 or later with a target of 23 or later;
        // otherwise granted is true. When permission is missing, it is requested and false is
        // returned, so this hold records nothing and the user must hold again after granting.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                Functions.targetSdkVersion(mContext) >= Build.VERSION_CODES.M &&
                mContext.checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                        != PackageManager.PERMISSION_GRANTED) {
            if (mActivity.shouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO)) {

            }
            mActivity.requestPermissions(
                    new String[]{Manifest.permission.RECORD_AUDIO},
                    REQUEST_RECORD_AUDIO_PERMISSION);
        } else {
            granted = true;
        }
        return granted;
    }

    public void init() {
        initButton();
    }

    private String mFileName = null;
    private Handler recordingHandler = null;
    /**
     * This runs on handler once the 1000 ms hold has passed. It plays the start sound and then
     * tries to start recording.
     */
    Runnable mLongPressed = new Runnable() {
        public void run() {
            recordingHandler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    switch (msg.what) {

                    }
                }
            };
            MediaPlayer mp = MediaPlayer.create(mContext, R.raw.start_voice_message);
            mp.setOnCompletionListener(MediaPlayer::release);
            mp.start();
            Toast.makeText(mActivity, "Recording...", Toast.LENGTH_SHORT).show();
            startRecording();
        }
    };

    public void startRecording() {
        if (checkPerAudio()) {
            Calendar cal = Calendar.getInstance();
            // Calendar.MONTH is zero-based, HOUR uses a 12-hour clock, and nothing is zero-padded.
            // So 2:05 PM in the third month gives a name like Y-2-d 2-5.webm, and two recordings
            // in the same minute share a path.
            String date = cal.get(Calendar.YEAR) + "-" + cal.get(Calendar.MONTH) + "-" + cal.get(Calendar.DATE) + " "
                    + cal.get(Calendar.HOUR) + ":" + cal.get(Calendar.MINUTE);
            // The output file in the public Downloads directory is named from the date, with the
            // ':' that a file name can't hold replaced, and the output format's extension.
            mFileName = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                    date.replace(':', '-') + ".webm").getAbsolutePath();

            mRecorder = new MediaRecorder();
            mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            // The encoder is asked for 96000 bits per second at 44100 samples per second.
            mRecorder.setAudioEncodingBitRate(96000);
            mRecorder.setAudioSamplingRate(44100);
            mRecorder.setOutputFile(mFileName);

            // MediaRecorder requires the source to be set before the output format, and the
            // encoder to be set after it. Reordering these calls makes them throw
            // IllegalStateException. Only audio is recorded, so no video source is set.
            mRecorder.setOutputFormat(MediaRecorder.OutputFormat.WEBM);
            mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.VORBIS);
            try {
                mRecorder.prepare();
            } catch (IOException e) {
                // A recorder that could not be prepared can't start; nothing is recorded.
                mRecorder.release();
                mRecorder = null;
                return;
            }
            // start is reached only after a successful prepare, so a non-null mRecorder means
            // recording has begun.
            mRecorder.start();
            mStartRecording = !mStartRecording;
        }
    }

    private void stopRecording() {
        // Nothing was recorded if the button was released before the long press fired.
        if (mRecorder == null) {
            return;
        }
        try {
            mRecorder.stop();
        } catch (RuntimeException e) {
            // Released before any audio was captured: there is no recording to hand on.
            return;
        } finally {
            // The recorder is freed either way. Clearing the field makes a second release return
            // at the null check instead of calling stop again.
            mRecorder.release();
            mRecorder = null;
        }

        // The Vorbis recorder is stopped only if one is present and still recording.
        if (vorbisRecorder != null) {
            if (vorbisRecorder.isRecording()) {
                vorbisRecorder.stop();
            }
        }

        // This is reached only when stop succeeded, so mCallback must be non-null by then. It
        // receives the path that startRecording chose.
        mCallback.onRecordFinish(mFileName);
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onDoubleTapEvent(MotionEvent e) {
        return false;
    }

    /**
     * The hold's owner receives the absolute path of each finished recording.
     */
    public interface Callback {
        public void onRecordFinish(String mFileName);
    }

}
