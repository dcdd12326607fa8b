/*
 * Loads category data for the language chosen in Settings on a background thread, then publishes
 * it, sorted by name, to observers through LiveData.
 */
package com.talrabex.catalog.android.viewmodels

import android.app.Activity
import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope

import com.talrabex.catalog.android.adapters.CategoryItem
import com.talrabex.catalog.android.data.CategoryData
import com.talrabex.catalog.android.servercom.Litium
import com.talrabex.catalog.android.settings.Settings

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class CategoriesViewModel(app: Application): AndroidViewModel(app) {
    val categories = MutableLiveData<List<CategoryData>>()
    val mainCategories = MutableLiveData<List<CategoryItem>>()

    fun fetchCategories(activity: Activity) {
        // Network work runs on the IO dispatcher in viewModelScope, so it is cancelled when the
        // ViewModel is cleared.
        viewModelScope.launch(Dispatchers.IO) {
            val data = Litium.fetchCategories(Settings.language(activity))

            // LiveData.value may only be set on the main thread, hence the switch.
            withContext(Dispatchers.Main) {
                // Sorted by name, so categories named "Tools" and "Bikes" arrive as "Bikes",
                // "Tools".
                categories.value = data.sortedWith(compareBy { it.name })
            }
        }
    }
}
