/*
 * Sends analytics events to Firebase Analytics under fixed event names, building each parameter
 * bundle from an exception, a recommended product or a bundle the caller supplies.
 */
package com.talrabex.catalog.android.extensions

import android.os.Bundle
import androidx.core.os.bundleOf
import com.google.firebase.analytics.FirebaseAnalytics
import com.talrabex.catalog.android.data.RecommendedProduct

const val FIREBASE_KEY_EXCEPTION = "exception"

const val FIREBASE_KEY_PROMOTION = "promotion"

/**
 * The key is the exception's canonical class name and the value its toString, e.g.
 * IllegalStateException("x") logs key java.lang.IllegalStateException with value
 * "java.lang.IllegalStateException: x".
 */
fun FirebaseAnalytics.logException(exception: Exception) {
    logEvent(
        FIREBASE_KEY_EXCEPTION,
        bundleOf(exception::class.java.canonicalName to exception.toString()),
    )
}

/**
 * The product fields come from optString, so missing ones are sent as empty strings; path is
 * always searchPageItemClick.
 */
fun FirebaseAnalytics.logPromotionInteraction(product: RecommendedProduct) {
    logEvent(
        FIREBASE_KEY_PROMOTION,
        bundleOf(
            "path" to "searchPageItemClick",
            "uri" to product.uri,
            "name" to product.name,
            "id" to product.articleId,
        ),
    )
}

/**
 * The bundle is passed on unchanged, so the caller picks its keys.
 */
fun FirebaseAnalytics.logItemClick(bundle: Bundle) {
    logEvent("item_clicked", bundle)
}

fun FirebaseAnalytics.logCategoryClick(bundle: Bundle) {
    logEvent("category_clicked", bundle)
}

fun FirebaseAnalytics.logProductError(
    product: RecommendedProduct,
    reason: String,
    path: String,
) {
    logEvent(
        "unexpected_error",
        bundleOf(
            "reason" to reason,
            "path" to path,
        ),
    )
}
