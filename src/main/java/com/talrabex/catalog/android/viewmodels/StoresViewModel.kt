/*
 * Loads all local stores from CommerceConnector page by page on the IO dispatcher, gathers them in
 * localStores, and then publishes the whole list to the stores LiveData on the main thread. The
 * paging state (offset, resultAmountTotal and the accumulated list) lives on the view model and is
 * not reset between loadStores calls. The remaining LiveData fields hold map, search, placeholder
 * and selection-level state for observers.
 */
package com.talrabex.catalog.android.viewmodels

import android.util.Log
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.android.gms.maps.GoogleMap
import com.talrabex.catalog.android.data.commerceconnector.LocalStoreApiResponse
import com.talrabex.catalog.android.data.commerceconnector.LocalStoreApiResponse.ResultGroups.ResultGroup.LocalStores.LocalStore
import com.talrabex.catalog.android.servercom.CommerceConnector
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

class StoresViewModel : ViewModel() {

    val TAG = "StoresViewModel"
    /**
     * Offset sent to allLocalStores for the next page.
     */
    var offset = 0
    /**
     * Zero means the total is not known yet.
     */
    var resultAmountTotal = 0
    var localStores: MutableList<LocalStore> = mutableListOf()

    val stores : MutableLiveData<List<LocalStore>> = MutableLiveData()
    val gMap : MutableLiveData<GoogleMap> = MutableLiveData()

    val searchText = MutableLiveData<String>()
    val placeholderText = MutableLiveData<String>()
    val isStoresSelectionsLevel	= MutableLiveData<Boolean>()

    val onException = MutableLiveData<Exception>()

    fun loadStores() {
        viewModelScope.launch(Dispatchers.IO) {
            try {
                // Fetch pages of 50 stores until the reported total has been reached
                do {
                    val allLocalStoresJson = CommerceConnector.allLocalStores(offset.toString())
                    val localStoreApiResponse = LocalStoreApiResponse(JSONObject(allLocalStoresJson))
                    for (group in localStoreApiResponse.resultGroups.groups) {
                        group.localStores?.stores?.let { stores ->
                            for (store in stores) {
                                localStores.add(store)
                            }
                        }
                        // Only the first nonzero total is kept. If no header supplies a total, it
                        // stays zero, and the loop ends after one page because offset then exceeds
                        // it.
                        if (resultAmountTotal == 0) {
                            resultAmountTotal =
                                group.resultGroupHeader?.ResultAmountTotal?.toInt()
                                    ?: 0
                        }
                    }
                    // With a page size of 50 and a total of 120, offsets 0, 50 and 100 are
                    // fetched, and then 150 > 120 ends the loop.
                    offset += CommerceConnector.PAGE_SIZE
                } while (offset <= resultAmountTotal)

                // LiveData.value must be set on the main thread.
                withContext(Dispatchers.Main) {
                    stores.value = localStores
                }
            } catch (e: Exception) {
                // Stores appended before the failure stay in localStores but are not published.
                Log.e(TAG, "Failed to load stores", e)
            }
        }
    }

}
