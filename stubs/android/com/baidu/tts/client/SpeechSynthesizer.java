// Stand-in for the Baidu offline TTS SDK, which no registry serves: plays no sound, but speak()
// reports start and finish to the listener on the main thread so callers go on.
package com.baidu.tts.client;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.baidu.tts.auth.AuthInfo;

public class SpeechSynthesizer {

    public static final String PARAM_SPEAKER = "spk";
    public static final String PARAM_TTS_TEXT_MODEL_FILE = "tts_text_model_file";
    public static final String PARAM_TTS_SPEECH_MODEL_FILE = "tts_speech_model_file";
    public static final String PARAM_MIX_MODE = "mix_mode";
    public static final String MIX_MODE_HIGH_SPEED_SYNTHESIZE = "HIGH_SPEED_SYNTHESIZE";

    private static final SpeechSynthesizer INSTANCE = new SpeechSynthesizer();

    private SpeechSynthesizerListener listener;
    private int utterance;

    public static SpeechSynthesizer getInstance() {
        return INSTANCE;
    }

    public void setContext(Context context) {
    }

    public int setAppId(String appId) {
        return 0;
    }

    public int setApiKey(String apiKey, String secretKey) {
        return 0;
    }

    public AuthInfo auth(TtsMode mode) {
        return new AuthInfo();
    }

    public int setParam(String key, String value) {
        return 0;
    }

    public int initTts(TtsMode mode) {
        return 0;
    }

    public void setSpeechSynthesizerListener(SpeechSynthesizerListener listener) {
        this.listener = listener;
    }

    /**
     * Plays nothing and only posts onSpeechStart then onSpeechFinish for each call, unlike the
     * SDK, which synthesizes and speaks the text and also reports synthesis, progress and errors.
     */
    public int speak(String text) {
        final String id = String.valueOf(utterance++);
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener != null) {
                listener.onSpeechStart(id);
                listener.onSpeechFinish(id);
            }
        });
        return 0;
    }

    public int stop() {
        return 0;
    }
}
