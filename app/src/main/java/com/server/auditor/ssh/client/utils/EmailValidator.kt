/*
 * Accepts only non-null text that wholly matches Android's EMAIL_ADDRESS pattern.
 */
package com.server.auditor.ssh.client.utils

import android.util.Patterns

object EmailValidator {
    @JvmStatic
    fun isValid(email: CharSequence?): Boolean = email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches()
}
