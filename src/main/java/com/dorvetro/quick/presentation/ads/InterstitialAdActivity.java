/*
 * Activity that only calls the base onCreate and sets no content view.
 */
package com.dorvetro.quick.presentation.ads;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class InterstitialAdActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
