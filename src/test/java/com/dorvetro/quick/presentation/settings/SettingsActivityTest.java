/*
 * One Robolectric test checks that values set through SettingsActivity's preferences are the ones
 * MediaRecorderObserver applies when it builds a recorder. The activity writes the default shared
 * preferences, and each recorder call builds a new observer that reads them again.
 */
package com.dorvetro.quick.presentation.settings;

import android.app.Application;
import android.media.MediaRecorder;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;

import com.dorvetro.quick.service.MediaRecorderObserver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaRecorder;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private ShadowMediaRecorder recorder() {
        // Asks for a recorder for a 720 by 1280 screen; blockingFirst waits for the first item the
        // observable emits.
        return Shadow.extract(new MediaRecorderObserver().init(app, app.getCacheDir().getPath(), 720, 1280, 90)
                .blockingFirst().getMediaRecorder());
    }

    @Test
    @SuppressWarnings("deprecation")
    public void choicesMadeThereSetUpTheRecorder() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ShadowMediaRecorder defaults = recorder();
        assertEquals(MediaRecorder.VideoEncoder.H264, defaults.getVideoEncoder());
        assertEquals(30, defaults.getVideoFrameRate());
        assertEquals(10000000, defaults.getVideoEncodingBitRate());
        assertEquals(MediaRecorder.AudioSource.MIC, defaults.getAudioSource());
        // With no settings changed, the width is the screen's 720.
        assertEquals(720, defaults.getVideoWidth());

        ((ListPreference) settings.findPreference("video_res")).setValue("854");
        ((ListPreference) settings.findPreference("video_encoder")).setValue("MPEG_4_SP");
        ((ListPreference) settings.findPreference("frame_rate")).setValue("24");
        ((ListPreference) settings.findPreference("video_quality")).setValue("2");
        ((CheckBoxPreference) settings.findPreference("record_audio")).setChecked(false);
        ShadowMediaRecorder chosen = recorder();
        // The "854" choice on a portrait screen gives 480 wide and 854 high.
        assertEquals(480, chosen.getVideoWidth());
        assertEquals(854, chosen.getVideoHeight());
        assertEquals(MediaRecorder.VideoEncoder.MPEG_4_SP, chosen.getVideoEncoder());
        assertEquals(24, chosen.getVideoFrameRate());
        // A quality value of "2" becomes 2,000,000 bits per second.
        assertEquals(2000000, chosen.getVideoEncodingBitRate());
        // With the audio box unchecked the microphone is not set as a source.
        assertNotEquals(MediaRecorder.AudioSource.MIC, chosen.getAudioSource());
    }
}
