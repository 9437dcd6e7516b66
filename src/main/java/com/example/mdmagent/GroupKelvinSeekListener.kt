/*
 * Debounces a kelvin slider. Each user move updates the label at once and pushes kelvinDebounce
 * 600 ms further out. Releasing the slider runs it immediately.
 */
package com.example.mdmagent

import android.widget.SeekBar

class GroupKelvinSeekListener(
    private val groupKelvinValue: android.widget.TextView,
    private val uiHandler: android.os.Handler,
    private val kelvinDebounce: Runnable
) : SeekBar.OnSeekBarChangeListener {
    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
        if (!fromUser) {
            return
        }

        groupKelvinValue.text = "$progress K"
        uiHandler.removeCallbacks(kelvinDebounce)
        uiHandler.postDelayed(kelvinDebounce, 600)
    }

    override fun onStartTrackingTouch(seekBar: SeekBar) {
    }

    override fun onStopTrackingTouch(seekBar: SeekBar) {
        // Cancelling first stops a queued copy from running a second time after the release.
        uiHandler.removeCallbacks(kelvinDebounce)
        kelvinDebounce.run()
    }
}
