/*
 * Turns files on disk into VideoItem records, wrapped in RxJava Observables that each emit one
 * value and then complete. getList reads a directory, sorts the entries newest first with
 * FileComparator, skips subdirectories and emits the whole list; getOne emits a single item for
 * one file. Both share videoItem, which fills path, URI, date, duration, size and resolution in
 * that order and stops at the first failure. No scheduler is chosen here, so the disk and metadata
 * work runs on the subscribing thread unless the caller adds subscribeOn.
 */
package com.dorvetro.quick.presentation.main_activity;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import com.dorvetro.quick.R;
import com.dorvetro.quick.presentation.main_activity.adapter.VideoItem;

import io.reactivex.Observable;

import java.io.File;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class FilesObserver {
    public Observable<List<VideoItem>> getList(final Context context, final File video_directory) {
        return Observable.create(emitter -> {
            List<VideoItem> list = new ArrayList<>();
            // listFiles returns null when the path is not a readable directory; that case and an
            // empty folder both emit an empty list.
            File[] files = video_directory.listFiles();
            if (files != null && files.length > 0) {
                Arrays.sort(files, new FileComparator(FilesObserver.this));
                int size = files.length;
                for (int i = 0; i < size; i++) {
                    if (files[i].isFile()) {
                        VideoItem videoItem = videoItem(context, files[i]);
                        // videoItem returns null only if the VideoItem constructor throws; a file
                        // that fails later is still added with its fields partly filled.
                        if (videoItem != null) {
                            list.add(videoItem);
                        }
                    }
                }
            }
            emitter.onNext(list);
            emitter.onComplete();
        });
    }

    public Observable<VideoItem> getOne(final Context context, final File file) {
        return Observable.create(emitter -> {
            // The result is emitted as is; in RxJava 2 a null passed to onNext reaches subscribers
            // as a NullPointerException error instead of an item.
            emitter.onNext(videoItem(context, file));
            emitter.onComplete();
        });
    }

    /**
     * Catches every Exception, so a bad file yields a partly filled item rather than an error in
     * the stream.
     */
    private VideoItem videoItem(Context context, File file) {
        VideoItem videoItem = null;

        try {
            videoItem = new VideoItem();

            videoItem.setPath(file.getAbsolutePath());

            Uri uri = Uri.fromFile(file);
            videoItem.setUri(uri);

            Date lastModDate = new Date(file.lastModified());
            // Medium date style with short time, in the device's default locale.
            String date = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(lastModDate);
            videoItem.setDate(date);

            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            retriever.setDataSource(context, uri);
            String durationText = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            retriever.release();
            // Throws NumberFormatException when the file has no duration, e.g. a non-video file;
            // the retriever is already released and the catch keeps the fields set so far.
            long timeInMilliseconds = Long.parseLong(durationText);
            // Whole minutes, then leftover seconds, each padded to two digits: 125000 ms gives 2
            // min and 125 - 120 = 5 s, so "02:05"; an hour or more shows as total minutes, e.g.
            // 3723000 ms gives "62:03".
            String duration = String.format("%02d:%02d", TimeUnit.MILLISECONDS.toMinutes(timeInMilliseconds),
                    TimeUnit.MILLISECONDS.toSeconds(timeInMilliseconds) -
                            TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(timeInMilliseconds)));
            videoItem.setDuration(duration);

            // Divides by 1024 and then by 1000: 5242880 bytes gives 5120 and then 5.12.
            double bytes = file.length();
            double kilobytes = (bytes / 1024);
            double megabytes = (kilobytes / 1000);

            // At most two decimals with no trailing zeros, e.g. 5.12 stays "5.12" and 12.5 shows
            // "12.5"; the separator follows the default locale.
            DecimalFormat format = new DecimalFormat("##.##");
            videoItem.setSize(format.format(megabytes) + " " + context.getString(R.string.MB));

            // A second retriever reopens the file to read its dimensions; a key with no value
            // gives a null string, which prints as "null" in the resolution.
            MediaMetadataRetriever retriever2 = new MediaMetadataRetriever();
            retriever2.setDataSource(context, uri);
            // Width, then height, e.g. "1080 X 1920".
            String height = retriever2.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
            String width = retriever2.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
            retriever2.release();
            videoItem.setResolution(width + " X " + height);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return videoItem;
    }
}
