/*
 * Lists the recordings in the storage folder from Preferences once the audio and storage
 * permissions are granted, and lets the record button start or stop ScreenCaptureService through
 * action intents. Screen capture consent makes a round trip: a message carries the consent intent
 * to this activity, the activity launches it, and the result goes back to the service with
 * ACTION_START_CAPTURE. A long click opens a selection mode whose menu actions are posted as
 * EventBus Messages and handled again in onMessage, together with the service's messages. The
 * activity is registered with EventBus from onCreate until onDestroy.
 */
package com.dorvetro.quick.presentation.main_activity;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.SparseBooleanArray;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dorvetro.quick.R;
import com.dorvetro.quick.app.file_provider.GenericFileProvider;
import com.dorvetro.quick.app.permissions.Permission;
import com.dorvetro.quick.app.utils.Constants;
import com.dorvetro.quick.app.utils.DialogHandler;
import com.dorvetro.quick.app.utils.Message;
import com.dorvetro.quick.app.utils.Preferences;
import com.dorvetro.quick.presentation.main_activity.adapter.RVAdapter;
import com.dorvetro.quick.presentation.main_activity.adapter.VideoItem;
import com.dorvetro.quick.presentation.settings.SettingsActivity;
import com.dorvetro.quick.presentation.view_video.ViewVideo;
import com.dorvetro.quick.service.ScreenCaptureService;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Lists the videos of the storage folder, newest first, and starts or stops the floating
 * controller. It hears the service and its own selection mode through EventBus Messages.
 */
public class MainActivity extends AppCompatActivity {
    /**
     * Request code for the consent intent that arrives in an ACTION_SCREEN_CAPTURE message; its
     * result is handled in onActivityResult.
     */
    private static final int REQUEST_SCREEN_CAPTURE = 1000;

    private Preferences preferences;
    private RecyclerView recyclerView;
    private Button recordButton;
    private RVAdapter adapter;
    /**
     * Adapter positions index this list, and it is replaced by the same list each load hands to
     * the new adapter, so a position maps to the item shown.
     */
    private List<VideoItem> videoItems = new ArrayList<>();
    /**
     * Non-null exactly while the selection mode is open; it is cleared when
     * ACTION_DESTROY_ACTION_MODE is handled.
     */
    private ActionMode actionMode;
    /**
     * Set to true when a start is requested, and set back to false only when an ACTION_INIT_BUTTON
     * message arrives.
     */
    private boolean serviceRunning = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        preferences = new Preferences(this);
        recyclerView = findViewById(R.id.list);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recordButton = findViewById(R.id.record);
        recordButton.setOnClickListener(view -> switchService());
        DrawerHelper.builder(this, this, toolbar)
                .withOnDrawerItemClickListener((view, position, drawerItem) -> {
                    // Drawer identifiers 1 and 2 are the only ones acted on, in onDrawerItemClick.
                    onDrawerItemClick(drawerItem.getIdentifier());
                    return false;
                })
                .build();
        // The registration lets messages posted from the service and from the action-mode callback
        // reach onMessage; onDestroy removes it.
        EventBus.getDefault().register(this);
        // The list loads either from onGranted or, when the system dialog answers, from
        // onRequestPermissionsResult.
        new Permission(this).requestPermissions(this, Constants.MY_PERMISSIONS_REQUEST, Constants.PERMISSIONS_AUDIO_STORAGE,
                getString(R.string.permission_message), new Permission.PermissionCallback() {
                    @Override
                    public void onGranted() {
                        loadList();
                    }

                    @Override
                    public void onCanceled() {
                    }
                });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty grantResults means the request was cancelled; the list loads only when every
        // requested permission was granted.
        if (requestCode != Constants.MY_PERMISSIONS_REQUEST || grantResults.length == 0) return;
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) return;
        }
        loadList();
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    private void loadList() {
        // The folder is listed on an io thread and the result arrives on the main thread, where
        // the views may be touched; each load builds a new adapter, so any selection is dropped.
        new FilesObserver().getList(this, new File(preferences.getSTORAGE()))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(list -> {
                    videoItems = list;
                    adapter = new RVAdapter(this, list, cardListener);
                    recyclerView.setAdapter(adapter);
                });
    }

    /**
     * id is the adapter position of the card.
     */
    private final RVAdapter.CardListener cardListener = new RVAdapter.CardListener() {
        @Override
        public void onClick(int id) {
            // While selecting, a tap toggles the row instead of opening the video.
            if (actionMode != null) {
                toggleSelection(id);
                return;
            }
            Intent intent = new Intent(MainActivity.this, ViewVideo.class);
            // The player receives the file path under the extra key "file".
            intent.putExtra("file", videoItems.get(id).getPath());
            startActivity(intent);
        }

        @Override
        public void onLongClick(int id) {
            if (actionMode == null) {
                // The first long click opens the selection mode; later long clicks only toggle
                // rows.
                actionMode = startSupportActionMode(actionModeCallback);
            }
            toggleSelection(id);
        }
    };

    private void toggleSelection(int position) {
        adapter.toggleSelection(position);
        // Toggling off the last selected row ends the selection mode.
        if (adapter.getSelectedCount() == 0) {
            // finish calls onDestroyActionMode, whose posted message is delivered straight to
            // onMessage when posted on the main thread, so the selection and actionMode are
            // cleared right here.
            actionMode.finish();
        } else {
            // The title shows the selected count, e.g. "3" after three rows are toggled on.
            actionMode.setTitle(String.valueOf(adapter.getSelectedCount()));
        }
    }

    private final ActionMode.Callback actionModeCallback = new ActionMode.Callback() {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.getMenuInflater().inflate(R.menu.selection_menu, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            switch (item.getItemId()) {
                case R.id.share:
                    // Menu actions reach shareSelected and deleteSelected only through onMessage.
                    EventBus.getDefault().post(new Message(Message.ACTION_SHARE));
                    return true;
                case R.id.delete:
                    EventBus.getDefault().post(new Message(Message.ACTION_DELETE_ROW));
                    return true;
                default:
                    return false;
            }
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            EventBus.getDefault().post(new Message(Message.ACTION_DESTROY_ACTION_MODE));
        }
    };

    /**
     * ThreadMode.MAIN runs this on the main thread whatever thread posted the message.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessage(Message message) {
        switch (message.action) {
            case Message.ACTION_SCREEN_CAPTURE:
                startActivityForResult(message.intent, REQUEST_SCREEN_CAPTURE);
                break;
            case Message.ACTION_UPDATE_LIST:
                loadList();
                break;
            case Message.ACTION_INIT_BUTTON:
                serviceRunning = false;
                recordButton.setText(R.string.record);
                break;
            case Message.ACTION_SHARE:
                shareSelected();
                break;
            case Message.ACTION_DELETE_ROW:
                deleteSelected();
                break;
            case Message.ACTION_DESTROY_ACTION_MODE:
                // Clearing the adapter's selection before nulling actionMode leaves no row marked
                // after the mode closes.
                adapter.removeSelection();
                actionMode = null;
                break;
        }
    }

    /**
     * The keys of the sparse array are positions, e.g. keys 0 and 2 give the files of the first
     * and third items.
     */
    private List<File> selectedFiles() {
        List<File> files = new ArrayList<>();
        SparseBooleanArray selected = adapter.getSelectedIds();
        for (int i = 0; i < selected.size(); i++) {
            files.add(new File(videoItems.get(selected.keyAt(i)).getPath()));
        }
        return files;
    }

    private void shareSelected() {
        ArrayList<Uri> uris = new ArrayList<>();
        for (File file : selectedFiles()) {
            // Content URIs come from the provider with the authority <package>.provider, and the
            // read-grant flag lets the chosen app open them.
            uris.add(GenericFileProvider.getUriForFile(this, getPackageName() + ".provider", file));
        }
        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        intent.setType("video/*");
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(Intent.createChooser(intent, getString(R.string.str_share_this_video)));
        actionMode.finish();
    }

    private void deleteSelected() {
        for (File file : selectedFiles()) {
            file.delete();
        }
        // Finishing the mode clears the selection before loadList builds a fresh adapter for the
        // remaining files.
        actionMode.finish();
        loadList();
    }

    private void onDrawerItemClick(long identifier) {
        if (identifier == 1) {
            startActivity(new Intent(this, SettingsActivity.class));
        } else if (identifier == 2) {
            // deleteAll runs only when OK is pressed; cancel runs an empty action.
            new DialogHandler().Confirm(this, getString(R.string.question_delete_all), getString(R.string.press_ok),
                    getString(R.string.cancel_button), getString(R.string.ok_button), this::deleteAll, () -> { });
        }
    }

    private void deleteAll() {
        // listFiles returns null if the folder is missing or cannot be read; only plain files are
        // deleted and subfolders stay.
        File[] files = new File(preferences.getSTORAGE()).listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isFile()) file.delete();
            }
        }
        loadList();
    }

    /**
     * While the service runs the button stops it; otherwise it starts it, once the overlay is allowed.
     */
    private void switchService() {
        if (serviceRunning) {
            startService(serviceIntent(Constants.SERVICE.ACTION_STOP_SERVICE));
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(this)) {
            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
            startActivityForResult(intent, Constants.REQUEST_OVERLAY_PERMISSION);
        } else {
            // The button shows stop as soon as the start is requested, before the service has
            // answered.
            serviceRunning = true;
            recordButton.setText(R.string.stop);
            startService(serviceIntent(Constants.SERVICE.ACTION_INTENT_CAPTURE));
        }
    }

    private Intent serviceIntent(String action) {
        return new Intent(this, ScreenCaptureService.class).setAction(action);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // If the overlay permission is still not granted after the settings screen, nothing
        // happens.
        if (requestCode == Constants.REQUEST_OVERLAY_PERMISSION && Settings.canDrawOverlays(this)) {
            switchService();
        } else if (requestCode == REQUEST_SCREEN_CAPTURE) {
            // With RESULT_OK the result code and consent data go to the service to start
            // capturing; any other result tells it to stop.
            if (resultCode == RESULT_OK) {
                startService(serviceIntent(Constants.SERVICE.ACTION_START_CAPTURE)
                        .putExtra(Constants.EXTRA.CODE, resultCode)
                        .putExtra(Constants.EXTRA.DATA, data));
            } else {
                startService(serviceIntent(Constants.SERVICE.ACTION_STOP_SERVICE));
            }
        }
    }
}
