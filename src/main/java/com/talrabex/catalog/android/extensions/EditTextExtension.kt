/*
 * Adds text-change helpers to EditText plus an email check: afterTextChanged wraps a TextWatcher
 * around a lambda, and validate uses it, then returns a warning for the current text.
 */
package com.talrabex.catalog.android.extensions

import android.text.Editable
import android.text.TextWatcher
import android.util.Patterns
import android.widget.EditText

fun EditText.afterTextChanged(afterTextChanged: (String) -> Unit) {
    addTextChangedListener(
        object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {}

            override fun beforeTextChanged(
                s: CharSequence?,
                start: Int,
                count: Int,
                after: Int,
            ) {}

            override fun onTextChanged(
                s: CharSequence?,
                start: Int,
                before: Int,
                count: Int,
            ) {
                // The lambda runs from onTextChanged, so it gets the new full text on each edit.
                afterTextChanged.invoke(s.toString())
            }
        },
    )
}

fun EditText.validate(
    message: String,
    validator: (String) -> Boolean,
): String? {
    var warning: String? = null
    return afterTextChanged { warning = if (validator(it)) null else message }.let {
        // The result is null if the current text passes the validator, otherwise message; e.g. an
        // empty field checked with isValidEmail gives message.
        warning = if (validator(this.text.toString())) null else message
        warning
    }
}

/**
 * An empty string fails at once; otherwise the whole string must match the platform email pattern.
 */
fun String.isValidEmail() = isNotEmpty() && Patterns.EMAIL_ADDRESS.matcher(this).matches()
