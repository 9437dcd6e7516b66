/*
 * Orders launcher apps by ascending position.
 */
package com.example.mdmagent

class LauncherAppPositionComparator : Comparator<KioskManager.LauncherApp> {
    override fun compare(o1: KioskManager.LauncherApp, o2: KioskManager.LauncherApp): Int =
        compareValues(o1.position, o2.position)
}
