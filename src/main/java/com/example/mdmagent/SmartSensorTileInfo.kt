package com.example.mdmagent

/** Simple visual sensor tile. */
data class SmartSensorTileInfo(
    val entityId: String,
    val title: String,
    val kindLabel: String,
    val caption: String,
    val iconKey: String,
)
