/*
 * Exception carrying an HTTP-like status code alongside its message.
 */
package com.example.mdmagent

class SmartControlRequestException(
    val statusCode: Int,
    message: String
) : Exception(message)
