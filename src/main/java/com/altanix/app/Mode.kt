/*
 * Four modes, LOGIN, SIGNUP, FORGOT and RESET, with no data attached.
 */
package com.altanix.app

enum class Mode { LOGIN, SIGNUP, FORGOT, RESET }
