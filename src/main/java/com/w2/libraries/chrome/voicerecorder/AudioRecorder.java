/*
 * Shared fields link the calls. prepareForRecordingInSlot picks the slot whose file both
 * startRecording and playRecord use. startRecording spawns a worker that streams microphone PCM
 * into that file while the volatile flag stays set, and stopRecording clears the flag and joins
 * the worker so the file is complete. playRecord reads the file back into one AudioTrack, which
 * releasePlayer frees before the next take or playback.
 */
package com.w2.libraries.chrome.voicerecorder;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;

import com.w2.libraries.chrome.utils.SoundFileHelper;
import com.w2.libraries.chrome.utils.WWConfiguration;
import com.w2.logging.LoggingHelper;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Records the microphone into a slot's file (raw 16-bit mono PCM at {@link #SAMPLE_RATE} Hz, at most
 * {@link #MAX_SECONDS} s, the recording view's duration) and plays that file back locally.
 */
public class AudioRecorder implements RecordingFrameLayout.IRecorder {

    private static final String TAG = "AudioRecorder";

    private static final int SAMPLE_RATE = 8000;
    private static final int MAX_SECONDS = 5;
    /**
     * 8000 samples per second times 2 bytes per sample times 5 seconds gives 80000 bytes.
     */
    private static final int MAX_BYTES = SAMPLE_RATE * 2 * MAX_SECONDS;

    /**
     * Stays -1 until a slot is chosen; the path uses whatever value is here when recording starts.
     */
    private int slot = -1;
    /**
     * Volatile because the caller's thread clears it while the worker thread reads it in its loop.
     */
    private volatile boolean recording;
    private Thread recordingThread;
    private AudioTrack player;

    public void prepareForRecordingInSlot(int slot) {
        this.slot = slot;
    }

    /**
     * Ends a recording still running and the local playback of the previous take, before a new take.
     */
    public void resetCurrentRecordingSession() {
        stopRecording();
        releasePlayer();
    }

    @Override
    public boolean isRecording() {
        return recording;
    }

    @Override
    public void startRecording() {
        // A second start while one is running is ignored, so only one worker writes the file.
        if (recording) {
            return;
        }
        final String path = SoundFileHelper.getFullPathToAudioFile(WWConfiguration.getApplicationName(), slot);
        // Uses the platform minimum when it is larger than 1024 bytes, and 1024 otherwise.
        final int bufferSize = Math.max(AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT), 1024);
        final AudioRecord audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
        // Construction does not throw when the microphone cannot be opened, so this state check
        // catches it and the flag stays false.
        if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
            LoggingHelper.e(TAG, "microphone unavailable (is RECORD_AUDIO granted?)");
            audioRecord.release();
            return;
        }
        recording = true;
        recordingThread = new Thread(new Runnable() {
            @Override
            public void run() {
                int total = 0;
                try (FileOutputStream out = new FileOutputStream(path)) {
                    audioRecord.startRecording();
                    byte[] buffer = new byte[bufferSize];
                    int n;
                    while (recording && total < MAX_BYTES
                            && (n = audioRecord.read(buffer, 0, Math.min(buffer.length, MAX_BYTES - total))) > 0) {
                        out.write(buffer, 0, n);
                        total += n;
                    }
                } catch (IOException e) {
                    LoggingHelper.e(e, TAG, "cannot write %s", path);
                } finally {
                    // Releases the microphone whether the loop ends normally or on a write error.
                    audioRecord.stop();
                    audioRecord.release();
                }
                LoggingHelper.i(TAG, "recorded %d bytes into %s", total, path);
            }
        }, TAG);
        recordingThread.start();
    }

    /**
     * Stops the recording and waits until its file is written; does nothing when no recording runs.
     */
    @Override
    public void stopRecording() {
        recording = false;
        if (recordingThread != null) {
            try {
                // Blocks the caller until the worker has closed the file, so a playback or send
                // right after this sees the whole take.
                recordingThread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            recordingThread = null;
        }
    }

    /**
     * Plays the slot's recording on the device.
     */
    public void playRecord() {
        releasePlayer();
        byte[] pcm = SoundFileHelper.getContentForRecordWithIndex(WWConfiguration.getApplicationName(), slot);
        // Clearing the lowest bit drops a trailing odd byte, since each 16-bit sample is two
        // bytes, so 80001 bytes become 80000.
        int length = pcm == null ? 0 : pcm.length & ~1;
        if (length == 0) {
            LoggingHelper.w(TAG, "nothing recorded in slot %d", slot);
            return;
        }
        // A static track sized to the data holds the whole take, which is written once before
        // play.
        player = new AudioTrack(AudioManager.STREAM_MUSIC, SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT, length, AudioTrack.MODE_STATIC);
        player.write(pcm, 0, length);
        player.play();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }
}
