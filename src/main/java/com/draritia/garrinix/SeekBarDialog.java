/*
 * Builds, but does not show, a dialog around a seek bar whose label text comes from the listener
 * for each position. The listener receives the chosen position on OK and a reset request from the
 * neutral button. Cancel only cancels, and moving the bar only relabels it.
 */
package com.draritia.garrinix;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * A dialog with a seek bar and a label that the listener writes for each position. OK hands the
 * position to the listener; the reset button asks it to reset.
 */
public final class SeekBarDialog {
    private SeekBarDialog() {
    }

    public static AlertDialog.Builder createBuilder(Activity activity, final SeekListener listener, int maxProgress,
                                                    int initialValue, String resetLabel) {
        View view = activity.getLayoutInflater().inflate(R.layout.dialog_seek_bar, null);
        final TextView label = view.findViewById(R.id.textSeekLabel);
        final SeekBar seekBar = view.findViewById(R.id.seekBar);
        seekBar.setMax(maxProgress);
        // The initial value is clamped into 0..maxProgress so the first label matches the bar. For
        // example, 15 with a max of 10 shows 10, and -3 shows 0.
        seekBar.setProgress(Math.max(0, Math.min(initialValue, maxProgress)));
        label.setText(listener.getLabel(seekBar.getProgress()));
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                // The label is rewritten on every change, whether it comes from the user or from
                // code.
                label.setText(listener.getLabel(progress));
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
            }
        });
        // OK reads the bar when clicked, so the listener gets the last position rather than
        // initialValue.
        return new AlertDialog.Builder(activity)
                .setView(view)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> listener.onProgressSelected(seekBar.getProgress()))
                .setNeutralButton(resetLabel, (dialog, which) -> listener.onReset())
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> dialog.cancel());
    }

    public interface SeekListener {
        void onReset();

        String getLabel(int progress);

        void onProgressSelected(int progress);
    }
}
