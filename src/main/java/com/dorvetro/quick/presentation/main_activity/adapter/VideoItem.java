/*
 * Plain holder for one recording: its file path and Uri plus ready-made texts for date, duration,
 * size and resolution, all set through setters and null until then.
 */
package com.dorvetro.quick.presentation.main_activity.adapter;

import android.net.Uri;

/**
 * One recorded video as the list and the info dialog show it; the texts are already formatted.
 */
public class VideoItem {
    /**
     * MainActivity reads only this path, turning it into a File to open, share or delete the
     * recording.
     */
    private String path;
    private Uri uri;
    private String date;
    private String duration;
    private String size;
    private String resolution;

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public Uri getUri() {
        return uri;
    }

    public void setUri(Uri uri) {
        this.uri = uri;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getDuration() {
        return duration;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public String getSize() {
        return size;
    }

    public void setSize(String size) {
        this.size = size;
    }

    public String getResolution() {
        return resolution;
    }

    public void setResolution(String resolution) {
        this.resolution = resolution;
    }
}
