/*
 * Stand-in for the iFlytek speech SDK's SpeechSynthesizer: nothing is voiced; it keeps the last text it was
 * asked to speak (getLastText) and tells the listener that speaking began and completed.
 */
package com.iflytek.cloud.speech;

import android.content.Context;

public class SpeechSynthesizer {
	private static String lastText;

	public static SpeechSynthesizer createSynthesizer(Context context) {
		return new SpeechSynthesizer();
	}

	public static String getLastText() {
		return lastText;
	}

	/**
	 * Ignores the parameter and always returns true, whereas iFlytek's synthesizer applies it.
	 */
	public boolean setParameter(String key, String value) {
		return true;
	}

	public void startSpeaking(String text, SynthesizerListener listener) {
		lastText = text;
		listener.onSpeakBegin();
		listener.onCompleted(null);
	}
}
