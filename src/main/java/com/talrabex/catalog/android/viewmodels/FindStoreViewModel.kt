/*
 * Looks up which online and physical stores have a product in stock, keyed by the EAN in `ean`,
 * and publishes each result through its own LiveData. `getInStockStores` starts both lookups, and
 * each one runs independently on the IO dispatcher in `GlobalScope`. A non-null LiveData value
 * acts as a cache: the network is skipped and the cached value is set again. Lookups only start
 * after `context` has been assigned.
 */
package com.talrabex.catalog.android.viewmodels

import android.content.Context
import android.util.Log
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.talrabex.catalog.android.data.commerceconnector.ProductLocalStores
import com.talrabex.catalog.android.data.commerceconnector.ProductOnlineStores
import com.talrabex.catalog.android.servercom.CommerceConnector
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

class FindStoreViewModel : ViewModel() {

    val TAG = "FindStoreViewModel"

    var context: Context? = null

    var ean = MutableLiveData<String>()

    val inStockOnlineStores = MutableLiveData<ProductOnlineStores>()

    val inStockPhysicalStores = MutableLiveData<ProductLocalStores>()

    val onException = MutableLiveData<Exception>()

    fun getInStockStores() {
        // If `ean` has no value yet, nothing is fetched and no observer is notified.
        ean.value?.let {
            getInStockOnlineStores(it)
            getInStockPhysicalStores(it)
        }
    }

    private fun getInStockOnlineStores(ean: String) {
        // A failed request leaves this null, so the next call retries instead of reusing a cached
        // result.
        if (inStockOnlineStores.value == null) {
            // With no context set, no request is made and nothing is emitted.
            context?.let {
                GlobalScope.launch(Dispatchers.IO)
                {
                    try {
                        val json = CommerceConnector.inStockOnlineStores(ean)
                        // LiveData's `value` setter must run on the main thread, so the result is
                        // handed back there.
                        withContext(Dispatchers.Main)
                        {
                            // The connector returns raw JSON text here, which is parsed before
                            // being wrapped.
                            inStockOnlineStores.value = ProductOnlineStores(JSONObject(json))
                        }
                    }
                    catch (e : Exception) {
                        Log.e(TAG, "Failed to get online stores by ean", e)
                        withContext(Dispatchers.Main)
                        {
                            inStockOnlineStores.value = null
                        }
                    }

                }
            }
        }
        else {
            // Re-emit the cached value to notify observers
            inStockOnlineStores.value = inStockOnlineStores.value
        }
    }

    private fun getInStockPhysicalStores(ean: String) {
        if (inStockPhysicalStores.value == null) {
            context?.let {
                GlobalScope.launch(Dispatchers.IO)
                {
                    try {
                        // Unlike the online lookup, this call already returns a parsed
                        // `ProductLocalStores`.
                        val store = CommerceConnector.inStockLocalStores(ean)
                        withContext(Dispatchers.Main)
                        {
                            inStockPhysicalStores.value = store
                        }
                    }
                    catch (e : Exception) {
                        Log.e(TAG, "Failed to get local stores by ean", e)
                        withContext(Dispatchers.Main)
                        {
                            inStockPhysicalStores.value = null
                        }
                    }

                }
            }
        }
        else {
            // Re-emit the cached value to notify observers
            inStockPhysicalStores.value = inStockPhysicalStores.value
        }
    }
}
