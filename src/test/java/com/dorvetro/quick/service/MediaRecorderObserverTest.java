/*
 * Robolectric tests of how MediaRecorderObserver.init turns the screen size and the default shared
 * preferences into a prepared MediaRecorder. Preferences written inside a test stay for each later
 * prepare call in that test. prepare checks the state, the output path and the size that every
 * case shares, and the tests add resolution, encoder, frame rate, bit rate and audio checks.
 */
package com.dorvetro.quick.service;

import android.app.Application;
import android.content.SharedPreferences;
import android.media.MediaRecorder;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.io.File;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class MediaRecorderObserverTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(app);
    private final String directory = new File(app.getCacheDir(), "videos").getPath();

    /**
     * The expected size is given as {width, height}; the item's reported screen size must match
     * the recorder's video size.
     */
    private ShadowMediaRecorder prepare(int width, int height, int[] size) {
        RecorderItem item = new MediaRecorderObserver().init(app, directory, width, height, 90).blockingFirst();
        ShadowMediaRecorder recorder = Shadow.extract(item.getMediaRecorder());
        // The recorder must already be prepared when it is emitted.
        assertEquals(ShadowMediaRecorder.STATE_PREPARED, recorder.getState());
        assertEquals(recorder.getOutputPath(), item.getFilePath());
        assertArrayEquals(size, item.getScreenSize());
        assertEquals(size[0], recorder.getVideoWidth());
        assertEquals(size[1], recorder.getVideoHeight());
        return recorder;
    }

    @Test
    public void defaultsKeepScreenSizeWithH264At30FpsAnd10MbpsAndAudio() {
        ShadowMediaRecorder recorder = prepare(720, 1280, new int[]{720, 1280});
        // The file name is a run of digits plus ".mp4", and init creates the missing directory.
        assertTrue(recorder.getOutputPath().matches(directory + "/\\d+\\.mp4"));
        assertTrue(new File(directory).isDirectory());
        assertEquals(MediaRecorder.VideoEncoder.H264, recorder.getVideoEncoder());
        assertEquals(30, recorder.getVideoFrameRate());
        assertEquals(10000000, recorder.getVideoEncodingBitRate());
        assertEquals(MediaRecorder.AudioSource.MIC, recorder.getAudioSource());
        assertEquals(MediaRecorder.AudioEncoder.AAC, recorder.getAudioEncoder());
    }

    @Test
    public void screensOver1920AreCappedWhateverTheSetting() {
        // The "426" setting is ignored here because screens larger than 1920 are capped first.
        settings.edit().putString("video_res", "426").commit();
        // 2560 by 1440 becomes 1920 by 1080, and the portrait case keeps its orientation.
        prepare(2560, 1440, new int[]{1920, 1080});
        prepare(1440, 2560, new int[]{1080, 1920});
    }

    @Test
    public void chosenResolutionFollowsOrientationAndUnknownKeepsScreen() {
        settings.edit().putString("video_res", "854").commit();
        // "854" gives 854 by 480 on a landscape screen and 480 by 854 on a portrait one.
        prepare(1280, 720, new int[]{854, 480});
        prepare(720, 1280, new int[]{480, 854});
        // "718" isn't a resolution the code knows, so the screen's own 720 by 1280 is kept.
        settings.edit().putString("video_res", "718").commit();
        prepare(720, 1280, new int[]{720, 1280});
    }

    @Test
    public void chosenEncoderFrameRateQualityAndNoAudio() {
        settings.edit().putString("video_encoder", "VP8").putString("frame_rate", "60")
                .putString("video_quality", "5").putBoolean("record_audio", false).commit();
        ShadowMediaRecorder recorder = prepare(720, 1280, new int[]{720, 1280});
        assertEquals(MediaRecorder.VideoEncoder.VP8, recorder.getVideoEncoder());
        assertEquals(60, recorder.getVideoFrameRate());
        // Quality "5" becomes 5,000,000 bits per second, so the setting counts millions.
        assertEquals(5000000, recorder.getVideoEncodingBitRate());
        assertNotEquals(MediaRecorder.AudioSource.MIC, recorder.getAudioSource());
        assertNotEquals(MediaRecorder.AudioEncoder.AAC, recorder.getAudioEncoder());
    }
}
