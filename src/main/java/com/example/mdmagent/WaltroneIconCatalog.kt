/*
 * Placeholder icon set for the smart-home tiles: every icon name maps to one plain solid shape in
 * the requested colour (a circle, rounded square or diamond chosen by the name), so tiles show a
 * distinct mark without bundled artwork. resource gives the drawable for a name.
 */
package com.example.mdmagent

import android.app.AlertDialog
import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.widget.GridLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

object WaltroneIconCatalog {
    private val names = listOf(
        "lightbulb", "thermometer", "droplets", "timer", "clock", "activity", "power", "plug",
        "lock", "door", "window", "sun", "moon", "fan", "home", "alert",
    )

    fun resource(name: String): Int = R.drawable.waltrone_icon_shape

    fun icon(context: Context, name: String, color: Int, sizeDp: Int): ImageView {
        val px = (sizeDp * context.resources.displayMetrics.density + 0.5f).toInt()
        return ImageView(context).apply {
            setImageDrawable(GradientDrawable().apply {
                setColor(color)
                when (Math.floorMod(name.hashCode(), 3)) {
                    0 -> shape = GradientDrawable.OVAL
                    1 -> cornerRadius = px / 4f
                    else -> cornerRadius = px / 2.5f
                }
                setSize(px, px)
            })
            layoutParams = LinearLayout.LayoutParams(px, px)
            contentDescription = name
        }
    }

    fun showGallery(context: Context) {
        val grid = GridLayout(context).apply { columnCount = 4 }
        names.forEach { name ->
            grid.addView(LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(12, 12, 12, 12)
                addView(icon(context, name, 0xFF7546D8.toInt(), 28))
                addView(TextView(context).apply { text = name; textSize = 10f })
            })
        }
        AlertDialog.Builder(context).setTitle("Symbole").setView(ScrollView(context).apply { addView(grid) })
            .setPositiveButton("OK", null).show()
    }
}
