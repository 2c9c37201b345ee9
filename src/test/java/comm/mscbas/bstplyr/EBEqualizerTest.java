/*
 * Checks the equalizer screen from end to end under Robolectric, with the launch, tap, click and
 * menu helpers inherited from EBPlaybackUser. It plays a song and opens the screen from the
 * sheet's menu. Then it checks the label and the slider of each band, moves one slider with the
 * d-pad and reads the band levels back from the equalizer the service holds. Last, it leaves and
 * reopens the screen to see that the slider shows the level it set.
 */
package comm.mscbas.bstplyr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.audiofx.Equalizer;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import comm.mscbas.bstplyr.activity.EBApp;
import comm.mscbas.bstplyr.fragments.EBEqualizerFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The equalizer screen (issue 8, job 14): opened from the now-playing sheet's menu, one slider per
 * band of the equalizer EBTestWidgetTest holds.
 */
@RunWith(RobolectricTestRunner.class)
public class EBEqualizerTest extends EBPlaybackUser {

    @Test
    public void sheetMenuOpensTheEqualizerWhoseSlidersSetAndShowTheBandLevels() {
        launch();
        tapTracks("Alpha");
        click(R.id.peekView1);
        openEqualizer();
        assertTrue(a.getSupportFragmentManager().findFragmentById(R.id.container) instanceof EBEqualizerFragment);
        ViewGroup bands = a.findViewById(R.id.equalizer_bands);
        List<String> labels = new ArrayList<>();
        // The band container alternates a label and its slider, so the loop steps by two and child
        // i + 1 is the slider for label i.
        for (int i = 0; i < bands.getChildCount(); i += 2) {
            labels.add(((TextView) bands.getChildAt(i)).getText().toString());
            // The range is 0 to 3000 with 1500 as level 0: a level is the progress minus 1500, so
            // a fresh equalizer with every band at 0 shows each slider in the middle.
            assertEquals(3000, ((SeekBar) bands.getChildAt(i + 1)).getMax());
            assertEquals(1500, ((SeekBar) bands.getChildAt(i + 1)).getProgress());
        }
        assertEquals(Arrays.asList("60 Hz", "230 Hz", "910 Hz", "3.6 kHz", "14 kHz"), labels);

        // Child 7 is the fourth pair's slider, band 3, labelled 3.6 kHz.
        SeekBar slider = (SeekBar) bands.getChildAt(7);
        // Dragged by d-pad: a touch drag inside the ScrollView never lets the looper go idle here.
        for (int i = 0; i < 6; i++)
            slider.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        EBHost.idle();
        Equalizer equalizer = EBApp.equalizerService.getEqualizer();
        // Six presses take the slider from 1500 to 2400, so each d-pad step moves it by 150.
        assertEquals(2400, slider.getProgress());
        // Only band 3 changed, to 2400 - 1500 = 900; the other four bands must still read 0.
        for (short band = 0; band < 5; band++)
            assertEquals(band == 3 ? slider.getProgress() - 1500 : 0, equalizer.getBandLevel(band));

        // Back, and opened again: the slider shows the level it set.
        int level = equalizer.getBandLevel((short) 3);
        a.getOnBackPressedDispatcher().onBackPressed();
        EBHost.idle();
        click(R.id.peekView1);
        openEqualizer();
        bands = a.findViewById(R.id.equalizer_bands);
        // The reopened slider must show the stored level plus 1500, here 900 + 1500 = 2400.
        assertEquals(level + 1500, ((SeekBar) bands.getChildAt(7)).getProgress());
    }

    private void openEqualizer() {
        click(R.id.bottom_sheet_more);
        choose(popup(), R.id.equalizer);
        later(200);
    }
}
