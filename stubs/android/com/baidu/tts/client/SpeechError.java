// Stand-in for the Baidu offline TTS SDK, which no registry serves.
package com.baidu.tts.client;

public class SpeechError {
    public String description;
}
