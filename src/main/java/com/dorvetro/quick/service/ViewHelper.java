package com.dorvetro.quick.service;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.dorvetro.quick.R;

/**
 * Shows the floating controller's states: 0 idle, 1 waiting for consent or recorder, 2 countdown,
 * 3 recording, 4 recording in shake mode, 5 paused.
 */
public class ViewHelper {
    private final ConstraintLayout controllerView;
    private final ImageView controllerImg;
    private final ProgressBar controllerProgress;
    private final TextView controllerText;
    private final ConstraintLayout pauseView;
    private final ConstraintLayout eyeView;

    /**
     * The record and stop buttons and the touch overlay are placed by the layout: the pause panel
     * lies above the overlay, so its buttons take their own taps.
     */
    public ViewHelper(boolean isAndroidN, ConstraintLayout controllerView, ImageView controllerImg, ProgressBar controllerProgress,
                      TextView controllerText, ImageView recordView, ImageView stopView, ConstraintLayout pauseView,
                      ConstraintLayout eyeView, View overlayView) {
        this.controllerView = controllerView;
        this.controllerImg = controllerImg;
        this.controllerProgress = controllerProgress;
        this.controllerText = controllerText;
        this.pauseView = pauseView;
        this.eyeView = eyeView;
    }

    public void setControllerVisibility(int state) {
        // In shake mode the controller is hidden so that it stays out of the video.
        controllerView.setVisibility(state == 4 ? View.INVISIBLE : View.VISIBLE);
        controllerProgress.setVisibility(state == 1 ? View.VISIBLE : View.GONE);
        controllerText.setVisibility(state == 2 ? View.VISIBLE : View.GONE);
        controllerImg.setImageResource(state >= 3 ? R.drawable.recording : R.drawable.eye_yellow);
        pauseView.setVisibility(state == 5 ? View.VISIBLE : View.GONE);
        setScaledDown();
    }

    public void setScaledUp() {
        eyeView.setScaleX(1.2f);
        eyeView.setScaleY(1.2f);
    }

    public void setScaledDown() {
        eyeView.setScaleX(1f);
        eyeView.setScaleY(1f);
    }

    public static float convertDpToPixel(float dp, Context context) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }
}
