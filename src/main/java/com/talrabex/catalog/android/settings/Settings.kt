/*
 * Keeps the user's country choice and turns it into a country code, an id and a language tag. A
 * chosen code is stored in shared preferences and cached in a companion field. country() reads
 * that cache, fills it from preferences when empty, and falls back to the device locale when
 * nothing is stored. language() and getCountryId() both go through country(), so a choice made
 * with setCountry applies to them at once.
 */
package com.talrabex.catalog.android.settings

import android.content.Context
import com.talrabex.catalog.android.R
import java.util.Locale

class Settings {
    companion object {

        val TAG = "Settings"

        private val PREFS = "prefs"

        /**
         * Ids used by Country items and getCountryId; UNKNOWN covers any code other than "no" or
         * "se".
         */
        val UNKNOWN = -1
        val NORWAY = 0
        val SWEDEN = 1

        // Country code chosen by the user; overrides the device locale when set
        private var forcedCountry : String? = null

        private val COUNTRY = "country"
        val NORWEGIAN = "nb-NO"
        val SWEDISH = "sv-SE"

        val NORWEGIAN_COUNTRY_CODE = "no"
        val SWEDISH_COUNTRY_CODE = "se"


        /**
         * The match ignores case, so "SE" and "se" both give SWEDEN.
         */
        private fun countryCodeToId(countryCode: String  ):Int {
            if (countryCode.toLowerCase() == SWEDISH_COUNTRY_CODE) {
                return SWEDEN
            }
            if (countryCode.toLowerCase() == NORWEGIAN_COUNTRY_CODE) {
                return NORWAY
            }
            return UNKNOWN
        }

        private fun idToCountryCode( id:Int  ):String? {
            if (id == NORWAY) {
                return NORWEGIAN_COUNTRY_CODE
            }
            if (id == SWEDEN) {
                return SWEDISH_COUNTRY_CODE
            }
            return null
        }

        /**
         * Once a stored code is found it stays cached, so later calls skip preferences; while none
         * is stored, each call reads them again. The locale country is usually upper case, e.g.
         * "NO", which is why callers lowercase the result.
         */
        fun country(context: Context) : String {

            if (forcedCountry == null) {
                val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

                forcedCountry = prefs.getString(COUNTRY, null)
            }

            if (forcedCountry == null) {
                val locale = Locale.getDefault()
                return locale.country
            } else {
                return forcedCountry!!
            }
        }

        /**
         * Any code other than "no", e.g. "DK", also yields SWEDISH.
         */
        fun language(context: Context) : String {
            val country = country(context).toLowerCase()
            if (country == NORWEGIAN_COUNTRY_CODE) {
                return NORWEGIAN
            }
            if (country == SWEDISH_COUNTRY_CODE) {
                return SWEDISH
            }
            return SWEDISH
        }

        fun setCountry(newCountry: Int,context: Context) {
            forcedCountry = idToCountryCode( newCountry )
            val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            val edit = prefs.edit()
            // An id other than NORWAY or SWEDEN gives null here, and putString with null removes
            // the key, so country() then falls back to the device locale.
            edit.putString(COUNTRY, forcedCountry)
            edit.apply()
        }

        /**
         * Clears only the cache. The stored preference stays, so the next country() call reads it
         * back.
         */
        fun clearCountry() {
            forcedCountry = null
        }

        /**
         * The ids are NORWAY and SWEDEN, so a picked item can go straight to setCountry.
         */
        fun countries(context: Context) : ArrayList<Country> {

            val countries = ArrayList<Country>()
            countries.add(Country(context.getString(R.string.norway), NORWAY))
            countries.add(Country(context.getString(R.string.sweden), SWEDEN))

            return countries
        }

        fun getCountryId(context: Context) : Int {
            val country = country(context).toLowerCase()
            return countryCodeToId(country)
        }
    }
}
