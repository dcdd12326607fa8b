/*
 * Gives fragments helpers that show toasts and alert dialogs on the UI thread, turn a store's
 * address and contact data into display text or a map destination, open the articles screen, and
 * check a URL length limit. The store helpers read only the first AddressInfo and ContactInfo
 * entry, and they treat the literal text "null" as an absent field. The UI helpers do nothing when
 * the fragment has no activity or no parent fragment.
 */
package com.talrabex.catalog.android.extensions

import android.app.AlertDialog
import android.content.Context
import android.widget.Toast
import androidx.annotation.StringRes
import androidx.fragment.app.Fragment
import com.talrabex.catalog.android.R
import com.talrabex.catalog.android.data.commerceconnector.LocalStoreApiResponse.ResultGroups.ResultGroup.LocalStores.LocalStore
import com.talrabex.catalog.android.data.commerceconnector.LocalStoreApiResponse.ResultGroups.ResultGroup.LocalStores.LocalStore.AddressInfo
import com.talrabex.catalog.android.data.commerceconnector.LocalStoreApiResponse.ResultGroups.ResultGroup.LocalStores.LocalStore.ContactInfo
import com.talrabex.catalog.android.fragments.ArticlesFragment

fun Fragment.showError(@StringRes text: Int) {
    // Posting to the UI thread lets callers report errors from background work; if no activity is
    // attached, the toast is skipped.
    activity?.runOnUiThread {
        Toast.makeText(context, text, Toast.LENGTH_LONG).show()
    }
}

fun Fragment.displayAlert(title: String, message: String) {
    // The dialog is also built inside the UI-thread block, because AlertDialog must be created and
    // shown on the main thread.
    activity?.runOnUiThread {
        val alert = AlertDialog.Builder(context)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton(R.string.ok) { _, _ ->
                // no action
            }.create()
        alert.show()
    }
}

/**
 * Fills the detail_store_information template in the order street, postcode, city, phone, website.
 * A missing list or a "null" field becomes an empty string, so the template always gets five
 * arguments.
 */
fun Fragment.getAddressInfo(
    store: LocalStore,
    context: Context
): String {
    var street: String
    var city: String
    var postcode: String
    var phone: String
    var website: String

    if (store.addressInfo.isNullOrEmpty()) {
        street = ""
        postcode = ""
        city = ""
    } else {
        val storeAddressInfo: AddressInfo = store.addressInfo.first()
        street = if (storeAddressInfo.street != "null") storeAddressInfo.street else ""
        postcode = if (storeAddressInfo.postcode != "null") storeAddressInfo.postcode else ""
        city = if (storeAddressInfo.city != "null") storeAddressInfo.city else ""
    }

    if (store.contactInfo.isNullOrEmpty()) {
        phone = ""
        website = ""
    } else {
        val storeContactInfo: ContactInfo = store.contactInfo.first()
        phone = if (storeContactInfo.phone != "null") storeContactInfo.phone else ""
        website = if (storeContactInfo.website != "null") storeContactInfo.website else ""
    }

    return context.getString(
        R.string.detail_store_information,
        street,
        postcode,
        city,
        phone,
        website
    )
}

/**
 * Builds street plus city joined by "+". For example, street "Main 1" and city "Town" give "Main
 * 1+Town". If the city is "null", the result is "Main 1+". An empty or null address list gives "".
 */
fun Fragment.getDestination(store: LocalStore): String {
    var destination = ""
    if (store.addressInfo.isNullOrEmpty()) {
        destination += ""
    } else {
        val storeAddressInfo: AddressInfo = store.addressInfo.first()
        if (storeAddressInfo.street != "null") {
            destination += storeAddressInfo.street
            destination += "+"
        }
        if (storeAddressInfo.city != "null") {
            destination += storeAddressInfo.city
        }
    }
    return destination
}

fun Fragment.moveToArticlesView(title: String, mainCategoryId: String) {
    val articlesFragment = ArticlesFragment.withCategory(title, mainCategoryId)
    // Replaces the content of the parent's child container and adds a back-stack entry named after
    // the fragment class, so Back returns to the previous screen. Without a parent fragment,
    // nothing happens.
    this.parentFragment?.childFragmentManager?.beginTransaction()
        ?.replace(R.id.fragment_categories_fragment_container, articlesFragment)
        ?.addToBackStack(articlesFragment.javaClass.simpleName)
        ?.commit()
}

fun Fragment.urlValidLength(fullUrl: Int): Boolean {
    val max_URL_LENGTH = 2048
    // Returns true when the length is at most 2048, so 2048 gives true and 2049 gives false.
    return (max_URL_LENGTH - fullUrl >= 0)
}
