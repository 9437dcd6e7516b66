/*
 * Debounces a brightness slider; programmatic changes are ignored and leave the percent label
 * untouched.
 */
package com.example.mdmagent

import android.widget.SeekBar

class GroupBrightnessSeekListener(
    private val brightnessValue: android.widget.TextView,
    private val uiHandler: android.os.Handler,
    private val sliderDebounce: Runnable
) : SeekBar.OnSeekBarChangeListener {
    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
        if (!fromUser) {
            return
        }

        brightnessValue.text = "$progress %"
        uiHandler.removeCallbacks(sliderDebounce)
        // Moves at 0, 200 and 400 ms make sliderDebounce run once at 1000 ms, unless a release
        // runs it earlier.
        uiHandler.postDelayed(sliderDebounce, 600)
    }

    override fun onStartTrackingTouch(seekBar: SeekBar) {
    }

    override fun onStopTrackingTouch(seekBar: SeekBar) {
        uiHandler.removeCallbacks(sliderDebounce)
        sliderDebounce.run()
    }
}
