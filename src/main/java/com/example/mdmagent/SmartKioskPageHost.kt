package com.example.mdmagent

import android.content.Context
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.SeekBar
import kotlin.math.abs

class SmartKioskPageHost(context: Context, private val onSwitch: (Int) -> Unit) : FrameLayout(context) {
    private val slop = ViewConfiguration.get(context).scaledTouchSlop
    private var startX = 0f; private var startY = 0f; private var gesturePage = 0; private var horizontalDrag = false; private var blockHorizontalControls = false
    var page = 0
        private set
    var maxPage = 1
        private set

    fun setPageCount(totalPages: Int) { maxPage = totalPages.coerceIn(1, 5) - 1; showPage(page.coerceIn(0, maxPage)) }

    private fun hitsHorizontalControl(view: View, screenX: Float, screenY: Float): Boolean {
        if (view.visibility != View.VISIBLE) return false
        if (view is SeekBar || view is HorizontalScrollView) {
            val location = IntArray(2); view.getLocationOnScreen(location)
            if (screenX in location[0].toFloat()..(location[0] + view.width).toFloat() && screenY in location[1].toFloat()..(location[1] + view.height).toFloat()) return true
        }
        if (view is ViewGroup) for (index in 0 until view.childCount) if (hitsHorizontalControl(view.getChildAt(index), screenX, screenY)) return true
        return false
    }

    fun showPage(next: Int) {
        val target = next.coerceIn(0, maxPage); page = target
        for (index in 0 until childCount) {
            val child = getChildAt(index)
            // The first child is shown only on page 0, the second on every later page; further children stay visible.
            child.visibility = if (index < 2 && !(index == 0 && target == 0) && !(index == 1 && target > 0)) View.GONE else View.VISIBLE
        }
    }

    override fun onInterceptTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> { startX = event.x; startY = event.y; gesturePage = page; horizontalDrag = false; blockHorizontalControls = hitsHorizontalControl(this, event.rawX, event.rawY) }
            MotionEvent.ACTION_MOVE -> {
                val dx = event.x - startX; val dy = event.y - startY
                if (!blockHorizontalControls && abs(dx) > slop * 2 && abs(dx) > abs(dy) * 1.55f) { horizontalDrag = true; return true }
            }
            MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_UP -> horizontalDrag = false
        }
        return false
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (!horizontalDrag) return super.onTouchEvent(event)
        when (event.actionMasked) {
            MotionEvent.ACTION_UP -> {
                val dx = event.x - startX; val dy = event.y - startY
                if (abs(dx) > slop * 7 && abs(dx) > abs(dy) * 1.5f) { val target = (gesturePage + if (dx < 0) 1 else -1).coerceIn(0, maxPage); if (target != gesturePage) onSwitch(target) }
                horizontalDrag = false
            }
            MotionEvent.ACTION_CANCEL -> horizontalDrag = false
        }
        return true
    }
}
