/*
 * Orders web links by ascending position.
 */
package com.example.mdmagent

class WebLinkPositionComparator : Comparator<KioskManager.WebLink> {
    override fun compare(o1: KioskManager.WebLink, o2: KioskManager.WebLink): Int =
        compareValues(o1.position, o2.position)
}
