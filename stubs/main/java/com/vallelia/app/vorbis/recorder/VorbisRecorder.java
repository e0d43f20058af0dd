// Stand-in for the native Vorbis encoder (a JNI library) that util.VoiceMessages declares but
// never creates. It holds only the members VoiceMessages calls; it records nothing.
package com.vallelia.app.vorbis.recorder;

public class VorbisRecorder {
    private boolean recording;

    public boolean isRecording() {
        return recording;
    }

    public void stop() {
        recording = false;
    }
}
