/*
 * Sets a button's enabled state and label together, dimming it to half opacity when disabled.
 */
package com.talrabex.catalog.android.extensions

import androidx.appcompat.widget.AppCompatButton

fun AppCompatButton.enableButton(
    enable: Boolean,
    buttonText: String,
) {
    alpha = when (enable) {
        true -> 1.0f
        false -> 0.5f
    }
    isEnabled = enable
    text = buttonText
}
