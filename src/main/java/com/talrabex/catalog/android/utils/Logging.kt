/*
 * Reports a named user action to both Firebase Analytics and Facebook app events; callers pass one
 * of the companion's event names and a Context.
 */
package com.talrabex.catalog.android.utils

import android.content.Context
import android.os.Bundle
import com.facebook.appevents.AppEventsLogger
import com.google.firebase.analytics.FirebaseAnalytics

class Logging {
    companion object {
        val ADD_TO_WISHLIST = "add_to_wishlist"
        val PRESSED_BUY_ONLINE = "pressed_buy_online"
        val MAIL_SHOPPING_LIST = "mail_shopping_list"
        val SEARCH_PRODUCT = "search_product"
        val SEARCH_FIND_STORE = "search_find_store"
        val VISIT_FIND_STORE = "visit_find_store"
        val VISIT_RELATED_ARTICLES = "visit_related_articles"

        /**
         * Firebase receives an empty Bundle, so events carry no parameters; the Facebook logger is
         * created anew on each call.
         */
        fun event(event: String, context: Context) {
            val firebaseAnalytics: FirebaseAnalytics
            firebaseAnalytics = FirebaseAnalytics.getInstance(context)
            firebaseAnalytics.logEvent(event, Bundle())

            val logger = AppEventsLogger.newLogger(context)
            logger.logEvent(event)
        }
    }
}
