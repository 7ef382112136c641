package com.dorvetro.quick.service;

import android.media.MediaRecorder;

/**
 * A prepared MediaRecorder with the file it writes to and the [width, height] it was sized to.
 */
public class RecorderItem {
    private MediaRecorder mediaRecorder;
    private String filePath;
    private int[] screenSize;

    public RecorderItem(MediaRecorder mediaRecorder, String filePath, int[] screenSize) {
        this.mediaRecorder = mediaRecorder;
        this.filePath = filePath;
        this.screenSize = screenSize;
    }

    public MediaRecorder getMediaRecorder() {
        return mediaRecorder;
    }

    public String getFilePath() {
        return filePath;
    }

    public int[] getScreenSize() {
        return screenSize;
    }
}
