// Stand-in for the Opus audio recorder that util.VoiceMessages declares as a field but never
// creates or uses. Nothing calls it, so it is empty.
package com.vallelia.app.util;

public class OpusRecorder {
}
