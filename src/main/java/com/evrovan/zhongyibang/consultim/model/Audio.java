/*
 * Records one voice clip: set the file name, call startRecord, then call stopRecord, which stores
 * the length. If starting fails, the recorder is released and dropped, so a later stopRecord does
 * nothing and the duration keeps its old value, which is 0 if it was never set.
 */
package com.evrovan.zhongyibang.consultim.model;

import android.media.MediaRecorder;
import android.os.SystemClock;

/**
 * One voice message being recorded from the microphone into an MPEG-4/AAC file; its length is in
 * whole seconds.
 */
public class Audio {
    private String msgId;
    private String fileName;
    private MediaRecorder recorder;
    private long startTime;
    private int duration;

    public String getMsgId() {
        return msgId;
    }

    public void setMsgId(String msgId) {
        this.msgId = msgId;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void startRecord() {
        recorder = new MediaRecorder();
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        recorder.setOutputFile(fileName);
        try {
            recorder.prepare();
            recorder.start();
            startTime = SystemClock.elapsedRealtime();
        } catch (Exception e) {
            e.printStackTrace();
            recorder.release();
            recorder = null;
        }
    }

    /**
     * Safe to call when nothing is recording.
     */
    public void stopRecord() {
        if (recorder == null) {
            return;
        }
        // Whole seconds, rounded down: 2999 ms of recording gives 2.
        duration = (int) ((SystemClock.elapsedRealtime() - startTime) / 1000);
        try {
            // stop() throws when the recorder got no valid data, as after a very short press; the
            // recorder is released either way.
            recorder.stop();
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
        recorder.release();
        recorder = null;
    }

    public int getDuration() {
        return duration;
    }
}
