/*
 * Checks how Settings picks the country code, country id and language. A saved choice must come
 * back after clearCountry drops the copy in memory, and without a saved choice the default
 * locale's region decides. assertCountry reads all three values together. Every test clears the
 * choice before and after, and restores the device locale, so tests do not see each other's state.
 */
package com.talrabex.catalog.android.more

import android.content.Context
import com.talrabex.catalog.android.settings.Settings
import java.util.Locale
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val deviceLocale = Locale.getDefault()

    @Before
    fun forget() = Settings.clearCountry()

    @After
    fun restore() {
        Locale.setDefault(deviceLocale)
        Settings.clearCountry()
    }

    private fun assertCountry(code: String, id: Int, language: String) {
        assertEquals(code, Settings.country(context))
        assertEquals(id, Settings.getCountryId(context))
        assertEquals(language, Settings.language(context))
    }

    @Test
    fun savedChoiceOutlivesTheInMemoryCopy() {
        // The values can only come from storage, because clearCountry has just dropped the copy in
        // memory.
        Settings.setCountry(Settings.NORWAY, context)
        Settings.clearCountry()
        assertCountry("no", Settings.NORWAY, "nb-NO")
        Settings.setCountry(Settings.SWEDEN, context)
        Settings.clearCountry()
        assertCountry("se", Settings.SWEDEN, "sv-SE")
    }

    @Test
    fun unknownIdClearsTheChoiceAndTheLocaleDecidesIgnoringCase() {
        Settings.setCountry(Settings.NORWAY, context)
        // Setting UNKNOWN removes the saved Norway choice, so the locale decides.
        Settings.setCountry(Settings.UNKNOWN, context)
        Settings.clearCountry()
        // The device is Swedish: its region "SE" is upper case.
        assertCountry("SE", Settings.SWEDEN, "sv-SE")

        // A code taken from the locale keeps its upper case, unlike the saved "no" and "se".
        Locale.setDefault(Locale("nb", "NO"))
        assertCountry("NO", Settings.NORWAY, "nb-NO")

        // Neither country: UNKNOWN, and the language falls back to Swedish.
        Locale.setDefault(Locale.US)
        assertCountry("US", Settings.UNKNOWN, "sv-SE")
    }
}
