/*
 * Records microphone audio to a new AMR file in a given directory, then hands the file back or
 * deletes it. prepareAudio creates the file, starts a MediaRecorder and then calls the listener,
 * so setOnAudioStateListener must come first. getVoiceLevel is polled while recording, and stop or
 * cancel ends the recording through release.
 */
package com.zaltanix.ship.view.record;

import android.media.MediaRecorder;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

/**
 * 录音管理
 */
public class AudioManager {
    private MediaRecorder mediaRecorder;
    private String dirPath;
    private File file;
    private AudioStateListener listener;

    public interface AudioStateListener {
        void wellPrepared();
    }

    public AudioManager(String dirPath) {
        this.dirPath = dirPath;
    }

    public void setOnAudioStateListener(AudioStateListener listener) {
        this.listener = listener;
    }

    public void prepareAudio() {
        try {
            File dir = new File(dirPath);
            dir.mkdirs();
            file = new File(dir, UUID.randomUUID().toString() + ".amr");
            mediaRecorder = new MediaRecorder();
            // MediaRecorder needs this order: source, then format, then output file and encoder,
            // then prepare and start.
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
            mediaRecorder.setOutputFile(file.getAbsolutePath());
            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            mediaRecorder.prepare();
            mediaRecorder.start();
            listener.wellPrepared();
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
    }

    /**
     * @return 1..maxLevel
     */
    public int getVoiceLevel(int maxLevel) {
        try {
            // getMaxAmplitude returns at most 32767, which keeps the result within 1..maxLevel:
            // amplitude 16384 with maxLevel 7 gives 3 + 1 = 4.
            return maxLevel * mediaRecorder.getMaxAmplitude() / 32768 + 1;
        } catch (Exception e) {
            return 1;
        }
    }

    public File stop() {
        release();
        return file;
    }

    public void cancel() {
        release();
        if (file != null) {
            file.delete();
            file = null;
        }
    }

    private void release() {
        if (mediaRecorder != null) {
            try {
                mediaRecorder.stop();
            } catch (RuntimeException e) {
                e.printStackTrace();
                if (file != null) {
                    file.delete();
                    file = null;
                }
            }
            mediaRecorder.release();
            mediaRecorder = null;
        }
    }
}
