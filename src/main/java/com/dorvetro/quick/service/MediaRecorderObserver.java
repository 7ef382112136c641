package com.dorvetro.quick.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaRecorder;
import android.media.MediaScannerConnection;
import android.preference.PreferenceManager;
import android.util.Log;

import io.reactivex.Observable;

import java.io.File;
import java.io.IOException;

/**
 * Prepares a MediaRecorder from the recording settings in the default SharedPreferences. No
 * scheduler is set here, so the set-up runs wherever the subscriber arranges.
 */
public class MediaRecorderObserver {
    final String LOG_TAG = "myLogs";
    private int DISPLAY_WIDTH;
    private int DISPLAY_HEIGHT;
    private int videoQuality;
    private int frameRate;

    /**
     * Emits one RecorderItem holding the prepared recorder, the file it writes to and the size it
     * was set to; width, height and orientation are the screen's.
     */
    public Observable<RecorderItem> init(final Context context, final String directory, final int width, final int height, final int orientation) {
        return Observable.create(emitter -> {
            DISPLAY_WIDTH = width;
            DISPLAY_HEIGHT = height;
            MediaRecorder mMediaRecorder = new MediaRecorder();
            try {
                Log.d(LOG_TAG, "initRecorder");
                SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(context);

                // MediaRecorder needs its sources set before setOutputFormat, and the format
                // before the file, size, encoders and frame rate; prepare must come last.
                boolean recAudio = SP.getBoolean("record_audio", true);
                if (recAudio == true)
                    mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                mMediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
                mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);

                File myDirectory = new File(directory);

                if (!myDirectory.exists()) {
                    myDirectory.mkdirs();
                }
                //Creating video file time stamp
                String curr_time = Long.toString(System.currentTimeMillis());
                // The file name is the current time in milliseconds, e.g. <directory>/<millis>.mp4,
                // so each recording gets its own file.
                String file_path = directory + "/" + curr_time + ".mp4";
                mMediaRecorder.setOutputFile(file_path);
                File videoFile = new File(file_path);
                MediaScannerConnection.scanFile(context, new String[]{videoFile.getPath()}, new String[]{"mp4"}, null);

                //Displey size x y
                String VideoRes = SP.getString("video_res", "resValues");

                // Landscape wider than 1920 is always capped at 1920x1080; otherwise the
                // preference picks the size, and a value matching none of the cases leaves the
                // dimensions as they were.
                if (DISPLAY_WIDTH > DISPLAY_HEIGHT) {
                    if (DISPLAY_WIDTH > 1920) {
                        DISPLAY_WIDTH = 1920;
                        DISPLAY_HEIGHT = 1080;
                    } else {
                        if (VideoRes.equals("1920")) {
                            DISPLAY_WIDTH = 1920;
                            DISPLAY_HEIGHT = 1080;
                        }
                        if (VideoRes.equals("1280")) {
                            DISPLAY_WIDTH = 1280;
                            DISPLAY_HEIGHT = 720;
                        }
                        if (VideoRes.equals("854")) {
                            DISPLAY_WIDTH = 854;
                            DISPLAY_HEIGHT = 480;
                        }
                        if (VideoRes.equals("640")) {
                            DISPLAY_WIDTH = 640;
                            DISPLAY_HEIGHT = 360;
                        }
                        if (VideoRes.equals("426")) {
                            DISPLAY_WIDTH = 426;
                            DISPLAY_HEIGHT = 240;
                        }
                    }
                } else {
                    // Portrait mirrors the landscape rules with width and height swapped,
                    // capping at 1080x1920.
                    if (DISPLAY_HEIGHT > 1920) {
                        DISPLAY_WIDTH = 1080;
                        DISPLAY_HEIGHT = 1920;
                    } else {
                        if (VideoRes.equals("1920")) {
                            DISPLAY_WIDTH = 1080;
                            DISPLAY_HEIGHT = 1920;
                        }
                        if (VideoRes.equals("1280")) {
                            DISPLAY_WIDTH = 720;
                            DISPLAY_HEIGHT = 1280;
                        }
                        if (VideoRes.equals("854")) {
                            DISPLAY_WIDTH = 480;
                            DISPLAY_HEIGHT = 854;
                        }
                        if (VideoRes.equals("640")) {
                            DISPLAY_WIDTH = 360;
                            DISPLAY_HEIGHT = 640;
                        }
                        if (VideoRes.equals("426")) {
                            DISPLAY_WIDTH = 240;
                            DISPLAY_HEIGHT = 426;
                        }
                    }
                }
                // setVideoSize must follow setOutputFormat and precede prepare.
                mMediaRecorder.setVideoSize(DISPLAY_WIDTH, DISPLAY_HEIGHT);


                //Encoder

                String CodecLabel = SP.getString("video_encoder", "encoderValues");
                // The default label encoderValues also selects H264; any other unmatched label
                // sets no encoder.
                if (CodecLabel.equals("H264"))
                    mMediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
                if (CodecLabel.equals("encoderValues"))
                    mMediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
                if (CodecLabel.equals("MPEG_4_SP"))
                    mMediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.MPEG_4_SP);
                if (CodecLabel.equals("H263"))
                    mMediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H263);
                if (CodecLabel.equals("VP8"))
                    mMediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.VP8);
                //Frame rate

                String FrameRate = SP.getString("frame_rate", "frameValues");


                if (FrameRate == "frameValues") {
                    FrameRate = "30";
                    frameRate = Integer.parseInt(FrameRate);
                } else {
                    frameRate = Integer.parseInt(FrameRate);
                }
                mMediaRecorder.setVideoFrameRate(frameRate);

                // An audio encoder is set only when an audio source was set, keeping source
                // and encoder in step.
                if (recAudio == true)
                    mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);


                String VideoQuality = SP.getString("video_quality", "listValues");
                if (VideoQuality == "listValues") {
                    VideoQuality = "10";
                    // The preference is in megabits per second: "10" gives 10 * 1000000 =
                    // 10000000 bits per second.
                    videoQuality = Integer.parseInt(VideoQuality) * 1000000;
                } else {
                    videoQuality = Integer.parseInt(VideoQuality) * 1000000;

                }
                mMediaRecorder.setVideoEncodingBitRate(videoQuality);
                mMediaRecorder.setOrientationHint(orientation);


                // prepare validates the whole configuration; an IOException here goes to the
                // subscriber's onError.
                mMediaRecorder.prepare();
                emitter.onNext(new RecorderItem(mMediaRecorder, file_path, new int[]{DISPLAY_WIDTH, DISPLAY_HEIGHT}));
                emitter.onComplete();
            } catch (IOException e) {
                emitter.onError(e);
            }
        });
    }
}
