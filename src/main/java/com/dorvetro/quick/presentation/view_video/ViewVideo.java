/*
 * Plays one video file whose path comes from the "file" intent extra, using a MediaController and
 * a toolbar that hide or show together on each tap. onPause saves the playback position and
 * onResume seeks back to it. The options menu offers three actions. Share media-scans the file and
 * sends its content Uri through a chooser. Delete asks for confirmation, removes the file and
 * reopens MainActivity. Info loads a VideoItem through FilesObserver on an IO thread and shows it
 * in a dialog on the main thread.
 */
package com.dorvetro.quick.presentation.view_video;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Vibrator;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.dorvetro.quick.R;
import com.dorvetro.quick.app.utils.DialogHandler;
import com.dorvetro.quick.presentation.main_activity.FilesObserver;
import com.dorvetro.quick.presentation.main_activity.MainActivity;
import com.dorvetro.quick.presentation.main_activity.adapter.VideoItem;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class ViewVideo extends AppCompatActivity {


    private ProgressBar progress;
    private VideoView videoView;
    private String videoSource;
    private Toolbar toolbar;
    /**
     * Milliseconds into the video at the last pause; it starts at 0, so the first onResume seeks
     * to the beginning.
     */
    private int stopPosition;
    private AlertDialog.Builder builder;
    private Vibrator myVib;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // renderView must run after setContentView because its findViewById calls search the
        // layout inflated here.
        setContentView(R.layout.view_video);
        renderView();


        toolbar = findViewById(R.id.toolbar);
        toolbar.setTitleTextColor(getResources().getColor(R.color.white));
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayShowTitleEnabled(false);
        // The home button is shown as an up arrow, and its selection falls to the default branch
        // of onOptionsItemSelected.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        myVib = (Vibrator) this.getSystemService(Context.VIBRATOR_SERVICE);

        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Clears every notification this app has posted once the player opens.
        mNotificationManager.cancelAll();

        Intent i = getIntent();
        String pathName = null;

        // Each check guards the next one: a missing intent, a missing extras bundle or a missing
        // "file" string all lead to the error branch.
        if (i != null && i.getExtras() != null && i.getExtras().getString("file") != null) {

            pathName = i.getExtras().getString("file");

            //Check that external storage is mounted
            if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                // onBackPressed() does not return from onCreate, so the return keeps the
                // finishing activity from playing.
                onBackPressed();
                Toast.makeText(this, getString(R.string.no_sd_card), Toast.LENGTH_LONG).show();
                return;
            }

            // videoSource is also read later by share, delete and info, so those actions all work
            // on this path.
            videoSource = pathName;

            startRecordedVideo();
        } else {
            //No file path was passed in the intent
            Toast.makeText(this, getString(R.string.error), Toast.LENGTH_LONG).show();
            onBackPressed();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (videoView != null){
            // Seeking before start makes playback continue from stopPosition instead of
            // restarting.
            videoView.seekTo(stopPosition);
            videoView.resume();
            videoView.start();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (videoView != null) {
            stopPosition = videoView.getCurrentPosition(); //stopPosition is an int
        }
        videoView.pause();
    }

    private void renderView() {
        progress = findViewById(R.id.progress);
        videoView = findViewById(R.id.video_view);
    }

    private void startRecordedVideo() {
        // The spinner is hidden as soon as the path is set, while the player prepares
        // asynchronously.
        progress.setVisibility(View.GONE);
        videoView.setVisibility(View.VISIBLE);
        videoView.setVideoPath(videoSource);

        MediaController mediaController = new MediaController(this);
        // Set listener to make toolbar appear and disappear when single tap on the screen
        viewTouch(mediaController);

        // Ensure controls are visible
        videoView.setMediaController(mediaController);
        videoView.requestFocus(0);
        videoView.start();
        // A timeout of 0 keeps the controller visible until hide() is called, which matches the
        // starting state of the touch toggle.
        mediaController.show(0);

        showToolbar();
    }

    private void viewTouch(final MediaController mediaController) {
        videoView.setOnTouchListener(new View.OnTouchListener() {
            // Starts as true because startRecordedVideo shows both the controller and the toolbar
            // right after this listener is installed.
            boolean controlsShown = true;

            public boolean onTouch(View v, MotionEvent event) {
                // Only the initial press toggles, so one tap (down then up) flips the state once;
                // other actions are left unhandled.
                if (event.getAction() != MotionEvent.ACTION_DOWN) return false;
                if (controlsShown) {
                    mediaController.hide();
                    hideToolbar();
                } else {
                    mediaController.show(0);
                    showToolbar();
                }
                controlsShown = !controlsShown;
                return true;
            }
        });


        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {

            }
        });
    }

    private void hideToolbar() {
        // Moving up by the toolbar's bottom coordinate slides it fully above the top edge,
        // accelerating as it leaves.
        toolbar.animate().
                translationY(-toolbar.getBottom()).
                setInterpolator(new AccelerateInterpolator()).
                start();
    }

    private void showToolbar() {
        // A translation of 0 returns the toolbar to its laid-out position, decelerating as it
        // arrives.
        toolbar.animate().
                translationY(0).
                setInterpolator(new DecelerateInterpolator()).
                start();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    public void confirmDelete() {
        DialogHandler dialogHandler = new DialogHandler();
        // Passes the question, the button labels, the delete Runnable and a no-op cancel Runnable
        // to DialogHandler.Confirm.
        dialogHandler.Confirm(this, getResources().getString(R.string.question_delete_this), getResources().getString(R.string.press_ok),
                getResources().getString(R.string.cancel_button), getResources().getString(R.string.ok_button), deleteAction(), cancelAction()
        );
    }

    public Runnable cancelAction() {
        // Does nothing, so cancelling only closes the dialog.
        return new Runnable() {
            public void run() {
            }
        };
    }

    public Runnable deleteAction() {
        return new Runnable() {
            public void run() {
                File file = new File(videoSource);
                file.delete();
                // finish() does not end run(), so the intent below is still started and the main
                // list opens in place of this screen.
                ViewVideo.this.finish();

                Intent i = new Intent(ViewVideo.this, MainActivity.class);
                startActivity(i);

            }
        };
    }

    public void shareVideo(final String info, final String path) {
        // Scanning first gets a media-store content Uri for the plain file path. The send intent
        // is built only in the callback, which runs once the scan is done.
        MediaScannerConnection.scanFile(ViewVideo.this, new String[]{path}, null,
                new MediaScannerConnection.OnScanCompletedListener() {
                    public void onScanCompleted(String path, Uri uri) {
                        Intent intent = new Intent(Intent.ACTION_SEND);
                        // The wildcard video type lets any app that accepts videos appear in the
                        // chooser.
                        intent.setType("video/*");
                        intent.putExtra(Intent.EXTRA_SUBJECT, info);
                        intent.putExtra(Intent.EXTRA_TITLE, info);
                        intent.putExtra(Intent.EXTRA_STREAM, uri);


                        // Asks for the receiving activity to open as a separate document task.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);


                        ViewVideo.this.startActivity(Intent.createChooser(intent, getString(R.string.str_share_this_video)));
                    }
                });

    }

    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Reads a file from the app's private storage and joins its lines without separators, so
     * "a\nb" becomes "ab". It returns an empty string when the file is missing or unreadable, and
     * logs the error.
     */
    private String readFromFile(String f) {
        String ret = "";
        try {
            InputStream inputStream = openFileInput(f);
            if (inputStream != null) {
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                String receiveString = "";
                StringBuilder stringBuilder = new StringBuilder();
                while ((receiveString = bufferedReader.readLine()) != null) {
                    stringBuilder.append(receiveString);
                }

                inputStream.close();
                ret = stringBuilder.toString();
            }
        } catch (FileNotFoundException e) {
            Log.e("login activity", "File not found: " + e.toString());
        } catch (IOException e) {
            Log.e("login activity", "Can not read file: " + e.toString());
        }

        return ret;
    }

    public boolean onCreateOptionsMenu(Menu menu) {


        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.video_menu, menu);

        // Returning true makes the inflated menu display.
        return true;
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {

            case R.id.share:
                // A 30 ms vibration gives feedback before each menu action.
                myVib.vibrate(30);
                // The subject and title are the app name and the title string, joined by one
                // space.
                shareVideo(getResources().getString(R.string.app_name) + " " + getResources().getString(R.string.title), videoSource);
                return true;

            case R.id.delete:
                myVib.vibrate(30);
                confirmDelete();
                return true;

            case R.id.info:
                myVib.vibrate(30);
                getVideoInfo();
                return true;

            default:
                // Unhandled items, including the up arrow, go to the superclass.
                return super.onOptionsItemSelected(item);
        }

    }


    private void getVideoInfo() {
        try {
            final File file = new File(videoSource);
            FilesObserver filesObserver = new FilesObserver();
            // subscribeOn moves the file inspection to an IO thread, and observeOn brings the
            // result back to the main thread, because showInfoDialog touches views.
            filesObserver.getOne(this, file)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Observer<VideoItem>() {

                        @Override
                        public void onSubscribe(Disposable d) {
                        }

                        @Override
                        public void onNext(VideoItem videoItem) {
                            showInfoDialog(videoItem);
                            this.onComplete();
                        }

                        @Override
                        public void onError(Throwable e) {
                            // Errors are only printed, so no dialog appears when loading fails.
                            e.printStackTrace();
                        }

                        @Override
                        public void onComplete() {
                        }
                    });
        } catch (Exception e) {
            // Catches exceptions thrown while the File, observer or subscription is being set up
            // on the calling thread.
            e.printStackTrace();
        }
    }

    private void showInfoDialog(VideoItem videoItem) {
        builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.info))
                .setCancelable(true)
                .setNegativeButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
        LayoutInflater inflater = getLayoutInflater();
        // Inflated with a null parent because the AlertDialog supplies the container once setView
        // is called.
        View view = inflater.inflate(R.layout.info_dialog, null);
        builder.setView(view);
        TextView tvDate = view.findViewById(R.id.date);
        TextView tvInfo = view.findViewById(R.id.info);
        // For a null item the dialog still opens, showing the layout's default text.
        if (videoItem != null) {
            tvDate.setText(videoItem.getDate());
            // The video_info format string receives path, duration, resolution and size in that
            // order.
            tvInfo.setText(String.format(getResources().getString(R.string.video_info),
                    videoItem.getPath(), videoItem.getDuration(), videoItem.getResolution(), videoItem.getSize()));
        }
        builder.create().show();
    }

}
