package com.talrabex.catalog.android.activities

/**
 * Code that switches on this must handle both App and Device.
 */
enum class SettingsLevel {
    App,
    Device
}
