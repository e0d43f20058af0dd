/*
 * Drives VoiceMessages under Robolectric with a plain Activity, an ImageView as the record button
 * and a callback that stores the file name it receives. The first test checks that recording
 * without permission asks the activity for RECORD_AUDIO. It also checks that, once permission is
 * granted, a press held for a second and then released delivers a .webm file in the public
 * Downloads folder. The second test checks what a cancelled touch does before and after that
 * one-second hold.
 */
package com.vallelia.app.util;

import android.Manifest;
import android.app.Activity;
import android.media.MediaRecorder;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.vallelia.app.AppTestCase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class VoiceMessagesTest extends AppTestCase {

    @Test
    public void holdAsksForMicrophoneThroughActivityThenRecordsIntoAFileInDownloads() {
        // Gives every media source a 100 ms duration and no preparation delay, so shadowed players
        // don't fail for lack of media info.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ImageView button = new ImageView(activity);
        // A one-element array lets the lambda store the file name while staying effectively final.
        String[] recorded = new String[1];
        VoiceMessages voice = new VoiceMessages(activity, activity, button, fileName -> recorded[0] = fileName);
        voice.init();

        voice.startRecording();
        // Permission is not granted yet, so starting must first request RECORD_AUDIO from the
        // activity.
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Arguments are down time, event time, action, x, y and meta state; the press starts at
        // time 0.
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        // Advances the main looper clock by a second, so work delayed from the press runs while
        // the button is held.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        button.dispatchTouchEvent(MotionEvent.obtain(0, 1000, MotionEvent.ACTION_UP, 0, 0, 0));

        File file = new File(recorded[0]);
        assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), file.getParentFile());
        assertTrue(file.getName().endsWith(".webm"));
    }

    @Test
    public void cancelledHoldStopsWaitingOrRecordingAudioOnly() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ImageView button = new ImageView(activity);
        String[] recorded = new String[1];
        VoiceMessages voice = new VoiceMessages(activity, activity, button, fileName -> recorded[0] = fileName);
        voice.init();

        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        // Cancelled at 500 ms, before the one-second wait ends, so the later idle must not show
        // the "Recording..." toast.
        button.dispatchTouchEvent(MotionEvent.obtain(0, 500, MotionEvent.ACTION_CANCEL, 0, 0, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertFalse(ShadowToast.showedToast("Recording..."));

        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        // Reads the private mRecorder field by reflection, so renaming that field breaks this
        // test.
        Field field = VoiceMessages.class.getDeclaredField("mRecorder");
        field.setAccessible(true);
        // A video source still at DEFAULT on the recorder's shadow is taken to mean audio only.
        assertEquals(MediaRecorder.VideoSource.DEFAULT, shadowOf((MediaRecorder) field.get(voice)).getVideoSource());
        button.dispatchTouchEvent(MotionEvent.obtain(0, 1000, MotionEvent.ACTION_CANCEL, 0, 0, 0));
        // Cancelling after recording began still hands a file name to the callback.
        assertNotNull(recorded[0]);
    }
}
