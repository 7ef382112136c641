package com.dorvetro.quick;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class StatusReceiver extends BroadcastReceiver {
    final FetchActivity activity;

    StatusReceiver(FetchActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        // A missing status extra reads as 0 and is ignored; only STATUS_FINISH (200) acts.
        int status = intent.getIntExtra(FetchActivity.PARAM_STATUS, 0);
        if (status == FetchActivity.STATUS_FINISH) {
            // Advancing the shared count flips its parity, which the stop click listener checks.
            ChatHeadService.count++;
            activity.stopScreenSharing_X();
        }
    }

}
