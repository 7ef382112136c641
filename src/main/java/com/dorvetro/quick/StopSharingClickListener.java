package com.dorvetro.quick;

import android.os.Vibrator;
import android.view.View;

class StopSharingClickListener implements View.OnClickListener {

    final private FetchActivity activity;
    final Vibrator myVib;

    StopSharingClickListener(FetchActivity activity, Vibrator myVib) {
        this.activity = activity;
        this.myVib = myVib;
    }

    @Override
    public void onClick(View v) {
        // Stops only on an even count with both a projection and a recorder present; & evaluates
        // all three checks even when the first fails.
        if (ChatHeadService.count % 2 == 0 & activity.getMediaProjection() != null & activity.getMediaRecorder() != null) {

            myVib.vibrate(30);
            ChatHeadService.chatHead.setImageResource(R.drawable.face1);
            // Incrementing makes the count odd, so a second click does nothing until something
            // advances it again.
            ChatHeadService.count++;
            activity.stopScreenSharing();
        }
    }
 }
