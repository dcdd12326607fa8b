/*
 * Loads the filters available for a search and tracks which ones the user picked, exposing both as
 * LiveData. getFilters fetches on the IO dispatcher and publishes on Main. The add, remove and
 * clear methods edit a private list and re-publish it to selectedFilters, so they must run on the
 * main thread. Query fragments are derived from that list, with "category" entries treated apart
 * from the rest.
 */
package com.talrabex.catalog.android.filter

import android.content.Context
import android.util.Log
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.talrabex.catalog.android.servercom.Litium
import com.talrabex.catalog.android.settings.Settings
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class FilterViewModel : ViewModel() {

    /**
     * Backing list for selectedFilters; the LiveData holds this same object, so each change is
     * re-assigned to notify observers.
     */
    private val filtersSelected = mutableListOf<SelectedFilter>()

    var filters: MutableLiveData<List<Filter>> = MutableLiveData()
    var clearFilters: MutableLiveData<Boolean> = MutableLiveData()
    var selectedFilters: MutableLiveData<List<SelectedFilter>> = MutableLiveData()
    var filterLevel: MutableLiveData<FilterLevel> = MutableLiveData()
    var updateAdapter: MutableLiveData<Boolean> = MutableLiveData()

    private var TAG = "FilterViewModel"

    fun getFilters(searchPhrase: String, categoryIds: String, context: Context, onError: (Exception) -> Unit, onSuccess: (Int) -> Unit) {

        GlobalScope.launch(Dispatchers.IO) {
            try {
                val selectedLanguage = Settings.language(context)
                val filterResponse: FilterResponse = Litium.getFilters(searchPhrase, categoryIds, selectedLanguage)
                val receivedFilters = filterResponse.getFilterList()
                withContext(Dispatchers.Main) {
                    filters.value = receivedFilters
                    // An empty list is still published, then the throw is caught below and sent to
                    // onError, so onSuccess only ever sees a positive count.
                    if (receivedFilters.isNotEmpty()) {
                        onSuccess(receivedFilters.size)
                    } else {
                        throw IllegalStateException("Error")
                    }
                }
            } catch (cancelException: CancellationException) {
                Log.e(TAG, "Cancel $cancelException")
                withContext(Dispatchers.Main) { onError(cancelException) }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) { onError(e) }
                Log.e(TAG, "Exeption $e")
            }
        }
    }

    /**
     * A copy of the selections without category entries; empty when nothing has been published
     * yet.
     */
    private fun getAppliedFilters(): List<SelectedFilter> {
        return selectedFilters.value?.toMutableList()?.apply {
            removeAll { it.key == "category" }
        } ?: emptyList()
    }

    /**
     * For example, value names Red and Blue give "Red, Blue", using joinToString's default
     * separator.
     */
    fun appliedFilterNames(): String = getAppliedFilters().joinToString { filter ->
        filter.valueName
    }

    // Builds the "&filters=key:value,key:value" query part
    val appliedFilterString: String get() {
        var result = ""
        // Category entries are included here too; for example, color:red then size:m give
        // "&filters=color:red,size:m", and no selections give an empty string.
        selectedFilters.value?.forEach {
            if (result.isEmpty()) {
                result += "&filters="
                result += it.key + ":" + it.value
            } else {
                result += "," + it.key + ":" + it.value
            }
        }
        return result
    }

    val categoryIds: String get() {
        val categories = mutableListOf<String>()
        selectedFilters.value?.forEach {
            if (it.key == "category") {
                categories.add(it.value)
            }
        }
        // The prefix is returned even with no categories, as "&categoryIds="; ids 12 and 34 give
        // "&categoryIds=12,34".
        return "&categoryIds=" + categories.joinToString(separator = ",")
    }

    fun addSelectedFilter(selectedFilter: SelectedFilter) {
        filtersSelected.add(selectedFilter)
        selectedFilters.value = filtersSelected
    }

    fun removeSelectedFilter(selectedFilter: SelectedFilter) {
        // Removes only the first equal entry; a missing one leaves the list unchanged but
        // observers are still notified.
        filtersSelected.remove(selectedFilter)
        selectedFilters.value = filtersSelected
    }

    fun clearAllSelectedFilters(removeFilter: Boolean = true) {
        // With false nothing happens; with true every filter and value is unselected and only
        // non-category selections are removed.
        if (removeFilter) {
            clearFilters.value = false
            filters.value?.forEach { filter ->
                filter.isSelected = false
                filter.values.forEach { filterValue ->
                    filterValue.isSelected = false
                }
            }
            // Iterate over a copy, as the live value is usually filtersSelected itself
            selectedFilters.value?.toList()?.forEach { filter ->
                if (filter.key != "category") {
                    filtersSelected.remove(filter)
                }
            }
            selectedFilters.value = filtersSelected
        }
    }

    fun removeAllFilters() {
        // Unlike clearAllSelectedFilters, this also drops category selections and the loaded
        // filter list.
        filters.value = null
        filtersSelected.clear()
        selectedFilters.value = filtersSelected
    }
}
