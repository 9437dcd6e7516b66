package com.example.mdmagent

data class PendingRemoteScreenshot(
    val commandId: Int,
    val uploadToken: String,
    val expiresAt: String
)
