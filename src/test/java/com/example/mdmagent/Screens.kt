package com.example.mdmagent

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.util.concurrent.TimeUnit
import org.robolectric.shadows.ShadowLooper

/** Texts of all visible text views under a view, in drawing order. */
fun View.texts(): List<String> = when {
    visibility != View.VISIBLE -> emptyList()
    this is TextView -> listOf(text.toString())
    this is ViewGroup -> (0 until childCount).flatMap { getChildAt(it).texts() }
    else -> emptyList()
}

/** Clicks the view showing the text, or its nearest clickable parent (a tile's card). */
fun View.click(text: String) =
    generateSequence(findClickable(this, text)!!) { it.parent as? View }.first { it.isClickable || it.parent !is View }.performClick()

private fun findClickable(view: View, text: String): View? = when {
    view is TextView && view.text.toString() == text -> view
    view.contentDescription?.toString() == text && view.isClickable -> view
    view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findClickable(view.getChildAt(it), text) }
    else -> null
}

/** Runs the main looper (and its clock, in steps) until the condition holds or 10 s pass. */
fun waitFor(condition: () -> Boolean): Boolean {
    val end = System.currentTimeMillis() + 10_000
    while (!condition() && System.currentTimeMillis() < end) {
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
        Thread.sleep(30)
    }
    return condition()
}
