/*
 * Builds the equalizer screen once, at view creation, from the equalizer held by
 * EBApp.equalizerService. When the service is not bound or has no equalizer, a message is shown
 * instead of sliders. Each band gets a frequency label and a slider created in code, and the
 * slider starts at the band's current level. Later changes to the equalizer from elsewhere are not
 * reflected until the view is created again.
 */
package comm.mscbas.bstplyr.fragments;

import android.media.audiofx.Equalizer;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import comm.mscbas.bstplyr.R;
import comm.mscbas.bstplyr.activity.EBApp;

import java.text.DecimalFormat;

/**
 * The equalizer screen: one slider per band of the equalizer held by EBTestWidgetTest, labelled
 * with the band's centre frequency. Moving a slider sets that band's level at once.
 */
public class EBEqualizerFragment extends Fragment {

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_equalizer, container, false);
        Toolbar toolbar = view.findViewById(R.id.equalizer_toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requireActivity().onBackPressed();
            }
        });

        // equalizerService is null until the service connection in EBApp has bound.
        Equalizer equalizer = EBApp.equalizerService == null ? null : EBApp.equalizerService.getEqualizer();
        if (equalizer == null) {
            view.findViewById(R.id.equalizer_message).setVisibility(View.VISIBLE);
            return view;
        }
        LinearLayout bands = view.findViewById(R.id.equalizer_bands);
        // Levels are in millibels; SeekBar starts at 0, so progress is the level minus the minimum.
        final short min = equalizer.getBandLevelRange()[0];
        short max = equalizer.getBandLevelRange()[1];
        for (short band = 0; band < equalizer.getNumberOfBands(); band++) {
            TextView label = new TextView(getContext());
            label.setText(formatFrequency(equalizer.getCenterFreq(band)));
            label.setTextColor(getResources().getColor(R.color.textPrimary));
            bands.addView(label);

            SeekBar seekBar = new SeekBar(getContext());
            seekBar.setMax(max - min);
            seekBar.setProgress(equalizer.getBandLevel(band) - min);
            // A final copy of the loop counter, so the listener refers to its own band.
            final short b = band;
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // The fromUser check keeps the initial setProgress from writing a level back
                    // to the equalizer.
                    if (fromUser)
                        equalizer.setBandLevel(b, (short) (progress + min));
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            bands.addView(seekBar);
        }
        return view;
    }

    /**
     * The centre frequency comes in milliHertz: 60000 gives "60 Hz", 3600000 gives "3.6 kHz".
     */
    private String formatFrequency(int milliHertz) {
        // Integer division drops the remainder: 60500 gives 60 Hz, and 14000000 gives "14 kHz"
        // because the "#.#" pattern drops a trailing zero.
        int hertz = milliHertz / 1000;
        return hertz < 1000 ? hertz + " Hz" : new DecimalFormat("#.#").format(hertz / 1000f) + " kHz";
    }
}
