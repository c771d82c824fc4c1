/*
 * Error for API failures; code holds the HTTP status, or 0.
 */
package com.altanix.app

class ApiError(message: String, val code: Int = 0) : Exception(message)
