/*
 * Image view that shows its drawable rotated and fitted to the view, with pinch zoom from 1x to 6x
 * over that fit and drag panning while zoomed. resetZoom rebuilds the matrix m from rotation, size
 * and drawable. zoomBy and panning then post-multiply m, and boundImage corrects the translation
 * afterwards. A change in size or rotation always resets the zoom.
 */
package com.example.mdmagent

import android.content.Context
import android.graphics.Matrix
import android.graphics.RectF
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.widget.ImageView
import kotlin.math.min

class KioskZoomImageView(context: Context) : ImageView(context) {
    /**
     * lx and ly hold the last touch point, so each move pans by the delta since then.
     */
    private var lx = 0f; private var ly = 0f
    /**
     * mag is the zoom factor relative to the fitted scale and stays within 1 to 6.
     */
    private var rotation = 0f; private val m = Matrix(); private var fit = 1f; private var mag = 1f
    private val detector = ScaleGestureDetector(context, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScale(d: ScaleGestureDetector): Boolean { zoomBy(d.scaleFactor, d.focusX, d.focusY); return true }
    })
    init { scaleType = ScaleType.MATRIX }
    /**
     * The reset is deferred with post, so it runs after the new size has been applied.
     */
    override fun onSizeChanged(w: Int, h: Int, ow: Int, oh: Int) { super.onSizeChanged(w, h, ow, oh); post { resetZoom() } }
    /**
     * Adding 360 keeps the result non-negative for steps down to -360: 0 - 90 + 360 gives 270.
     */
    fun rotateBy(d: Int) { rotation = (rotation + d + 360f) % 360f; resetZoom() }
    // Rotates around the drawable's center, fits it into the view and centers it.
    fun resetZoom() { val de = drawable ?: return; if (width <= 0 || height <= 0 || de.intrinsicWidth <= 0 || de.intrinsicHeight <= 0) return
        // Rotated bounds give the size to fit: 1000x500 rotated 90 in a 1080x1920 view gives fit =
        // min(2.16, 1.92) = 1.92.
        mag = 1f; m.reset(); m.setRotate(rotation, de.intrinsicWidth / 2f, de.intrinsicHeight / 2f)
        val rr = RectF(0f, 0f, de.intrinsicWidth.toFloat(), de.intrinsicHeight.toFloat()); m.mapRect(rr)
        fit = min(width / rr.width().coerceAtLeast(1f), height / rr.height().coerceAtLeast(1f)); m.postScale(fit, fit)
        // The bounds are mapped again after scaling to find the current center, which is then
        // moved to the view center.
        val br = RectF(0f, 0f, de.intrinsicWidth.toFloat(), de.intrinsicHeight.toFloat()); m.mapRect(br)
        m.postTranslate(width / 2f - br.centerX(), height / 2f - br.centerY()); imageMatrix = m }
    fun zoomBy(f: Float, x: Float = width / 2f, y: Float = height / 2f) { if (drawable == null || width <= 0 || height <= 0) return
        // Only the ratio to the clamped target is applied, around the focus point: mag 5 with f
        // 1.5 gives target 6 and scale 1.2.
        val target = (mag * f).coerceIn(1f, 6f); val scale = target / mag; mag = target; m.postScale(scale, scale, x, y); boundImage(); imageMatrix = m }
    // Centers an axis that fits into the view, otherwise keeps the image edges from leaving gaps.
    private fun boundImage() { val d = drawable ?: return; val rr = RectF(0f, 0f, d.intrinsicWidth.toFloat(), d.intrinsicHeight.toFloat()); m.mapRect(rr)
        var dx = 0f; var dy = 0f; if (rr.width() <= width) dx = width / 2f - rr.centerX() else if (rr.left > 0) dx = -rr.left else if (rr.right < width) dx = width - rr.right
        if (rr.height() <= height) dy = height / 2f - rr.centerY() else if (rr.top > 0) dy = -rr.top else if (rr.bottom < height) dy = height - rr.bottom
        m.postTranslate(dx, dy) }
    /**
     * The detector sees every event first, and returning true keeps the whole gesture in this
     * view.
     */
    override fun onTouchEvent(e: MotionEvent): Boolean { detector.onTouchEvent(e)
        when (e.actionMasked) {
            // The parent is stopped from intercepting until up or cancel, so a scrolling container
            // does not take the drag.
            MotionEvent.ACTION_DOWN -> { lx = e.x; ly = e.y; parent?.requestDisallowInterceptTouchEvent(true) }
            // Panning happens only when zoomed and no pinch is active; the last point is always
            // updated, so the next delta starts fresh.
            MotionEvent.ACTION_MOVE -> { if (!detector.isInProgress && mag > 1f) { m.postTranslate(e.x - lx, e.y - ly); boundImage(); imageMatrix = m }; lx = e.x; ly = e.y }
            // The last point moves to a finger that stays down, so lifting the first one does not
            // pan by the gap between them.
            MotionEvent.ACTION_POINTER_UP -> { val i = if (e.actionIndex == 0) 1 else 0; lx = e.getX(i); ly = e.getY(i) }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> parent?.requestDisallowInterceptTouchEvent(false)
        }
        return true
    }
}
