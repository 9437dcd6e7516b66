/*
 * Shows a camera preview that scans one QR code and returns its trimmed text to the caller under
 * EXTRA_QR_CONTENTS, or RESULT_CANCELED when the user cancels or presses back. onCreate builds the
 * whole layout in code, then starts decoding at once if the camera permission is held; otherwise
 * startScanner runs from the permission callback. The decode callback, onResume and cancelScan
 * share the resultDelivered flag, so only the first outcome is reported and the camera is not
 * restarted once a result exists. onPause and onResume pause and restart the camera with the
 * activity lifecycle.
 */
package com.example.mdmagent

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioManager
import android.media.ToneGenerator
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import com.google.zxing.BarcodeFormat
import com.google.zxing.ResultPoint
import com.journeyapps.barcodescanner.BarcodeCallback
import com.journeyapps.barcodescanner.BarcodeResult
import com.journeyapps.barcodescanner.DecoratedBarcodeView
import com.journeyapps.barcodescanner.DefaultDecoderFactory

class QrCaptureActivity : Activity() {
    private lateinit var scanner: DecoratedBarcodeView
    private lateinit var status: TextView
    /**
     * The scanner view only offers separate on and off calls, so the requested torch state is
     * tracked here and reset to false when switching fails.
     */
    private var torchEnabled = false
    /**
     * Set once a scan or a cancel has chosen the activity result; continuous decoding can deliver
     * several frames, and this keeps later ones from overwriting the first result.
     */
    private var resultDelivered = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(18, 18, 18, 18)
        }

        root.addView(TextView(this).apply {
            // The caller may supply its own heading through the extra; without it the built-in
            // text is shown.
            text = intent.getStringExtra("waltrone_scan_label") ?: "NORVANTIS Enrollment-QR scannen"
            textSize = 24f
            gravity = Gravity.CENTER_HORIZONTAL
            setPadding(0, 4, 0, 10)
        })

        root.addView(TextView(this).apply {
            text = "QR-Code vollständig in den Kamerabereich halten. Die Erkennung erfolgt automatisch."
            textSize = 15f
            gravity = Gravity.CENTER_HORIZONTAL
            setPadding(8, 0, 8, 10)
        })

        scanner = DecoratedBarcodeView(this).apply {
            // Limiting the decoder to QR_CODE keeps other barcode types in view from being
            // reported.
            barcodeView.decoderFactory = DefaultDecoderFactory(listOf(BarcodeFormat.QR_CODE))
        }
        // A height of 0 with weight 1 gives the scanner all vertical space left over by the text
        // rows and the button bar.
        root.addView(scanner, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))

        status = TextView(this).apply {
            text = "Kamera wird gestartet …"
            gravity = Gravity.CENTER_HORIZONTAL
            setPadding(8, 10, 8, 10)
        }
        root.addView(status)

        val controls = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER
        }
        val torch = Button(this).apply { text = "Licht" }
        torch.setOnClickListener {
            // The state is flipped before the call so the label can show the new state; if the
            // call throws, both state and label fall back to off.
            torchEnabled = !torchEnabled
            try {
                if (torchEnabled) scanner.setTorchOn() else scanner.setTorchOff()
                torch.text = if (torchEnabled) "Licht aus" else "Licht"
            } catch (e: Exception) {
                torchEnabled = false
                torch.text = "Licht"
                Toast.makeText(this, "Taschenlampe auf diesem Gerät nicht verfügbar", Toast.LENGTH_SHORT).show()
            }
        }
        controls.addView(torch)
        controls.addView(Button(this).apply {
            text = "Abbrechen"
            setOnClickListener { cancelScan() }
        })
        root.addView(controls)
        setContentView(root)

        // With the permission already granted scanning starts immediately; otherwise
        // onRequestPermissionsResult starts it after the user answers.
        if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            startScanner()
        } else {
            status.text = "Kamerazugriff wird angefordert …"
            requestPermissions(arrayOf(Manifest.permission.CAMERA), REQUEST_CAMERA)
        }
    }

    /**
     * Beeps only when the ringer is in normal mode and the notification volume is above zero, so
     * silent and vibrate modes stay quiet; every audio failure is swallowed so it never stops the
     * result from being returned.
     */
    private fun playScanConfirmation() {
        try {
            val audio = getSystemService(Context.AUDIO_SERVICE) as AudioManager
            if (audio.ringerMode == AudioManager.RINGER_MODE_NORMAL &&
                audio.getStreamVolume(AudioManager.STREAM_NOTIFICATION) > 0
            ) {
                // ToneGenerator takes a volume from 0 to 100, so 65 is a moderate level on the
                // notification stream.
                val tone = ToneGenerator(AudioManager.STREAM_NOTIFICATION, 65)
                tone.startTone(ToneGenerator.TONE_PROP_BEEP, 100)
                // Release the generator once the short beep has finished
                Handler(Looper.getMainLooper()).postDelayed({
                    try {
                        tone.release()
                    } catch (e: Exception) {
                    }
                }, 220)
            }
        } catch (e: Exception) {
        }
    }

    private fun startScanner() {
        status.text = "Bereit zum Scannen"
        // Continuous decoding calls back for every decoded frame until paused; only the first
        // non-blank one is accepted.
        scanner.decodeContinuous(object : BarcodeCallback {
            override fun barcodeResult(result: BarcodeResult?) {
                // A null result or null text becomes an empty string, and surrounding whitespace
                // is dropped, e.g. " abc\n" yields "abc".
                val contents = result?.text?.trim().orEmpty()
                if (contents.isBlank() || resultDelivered) return
                resultDelivered = true
                // Pausing before finishing stops further frames from reaching the callback.
                scanner.pause()
                playScanConfirmation()
                setResult(Activity.RESULT_OK, Intent().putExtra(EXTRA_QR_CONTENTS, contents))
                finish()
            }

            override fun possibleResultPoints(resultPoints: List<ResultPoint>?) = Unit
        })
        scanner.resume()
    }

    override fun onResume() {
        super.onResume()
        // Resumes only when the camera is allowed and no result has been chosen yet, so returning
        // to a finishing activity does not reopen the camera.
        if (::scanner.isInitialized && checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED && !resultDelivered) {
            scanner.resume()
        }
    }

    override fun onPause() {
        if (::scanner.isInitialized) scanner.pause()
        super.onPause()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode != REQUEST_CAMERA) return
        // An empty grant array counts as a refusal; on refusal the activity stays open with a
        // message, leaving cancel as the way out.
        if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startScanner()
        } else {
            status.text = "Kamerazugriff wurde nicht erlaubt."
            Toast.makeText(this, "Der NORVANTIS-Scanner benötigt Kamerazugriff", Toast.LENGTH_LONG).show()
        }
    }

    @Deprecated("Deprecated in Android API, kept for compatibility with Android 10+")
    override fun onBackPressed() {
        cancelScan()
    }

    private fun cancelScan() {
        // If a scan already set RESULT_OK, cancelling only finishes and leaves that result in
        // place.
        if (!resultDelivered) {
            resultDelivered = true
            setResult(Activity.RESULT_CANCELED)
        }
        finish()
    }

    companion object {
        const val EXTRA_QR_CONTENTS = "waltrone_qr_contents"
        /**
         * Matched in onRequestPermissionsResult to recognise the answer to this activity's camera
         * request.
         */
        private const val REQUEST_CAMERA = 47001
    }
}
