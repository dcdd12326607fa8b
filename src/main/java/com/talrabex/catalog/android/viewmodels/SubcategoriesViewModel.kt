/*
 * Holds header and show-all text for a subcategory list, exposed as read-only LiveData with no
 * initial value.
 */
package com.talrabex.catalog.android.viewmodels

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

class SubcategoriesViewModel : ViewModel() {

    val listHeader: LiveData<String> = MutableLiveData()
    val listAllText: LiveData<String> = MutableLiveData()

}
