/*
 * Fetches one product, its siblings and its images on the IO dispatcher and publishes each result
 * to LiveData on the main thread. getArticle skips fetching when the requested id is already the
 * published article. Images are added to the shared list in place, so the refresh counter is the
 * only change signal observers receive.
 */
package com.talrabex.catalog.android.viewmodels

import android.content.Context
import android.util.Log
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.talrabex.catalog.android.App
import com.talrabex.catalog.android.data.ImageObject
import com.talrabex.catalog.android.data.ProductData
import com.talrabex.catalog.android.settings.Settings
import com.talrabex.catalog.android.storage.FileCache
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ProductViewModel : ViewModel() {

    val TAG = "ProductViewModel"

    var activeArticle: MutableLiveData<ProductData?>  = MutableLiveData()
        private set
    var images: MutableLiveData<ArrayList<ImageObject>?>  = MutableLiveData(arrayListOf())
        private set
    /**
     * Starts at 1 and is incremented after each added image, acting as a change counter for the
     * images list.
     */
    val refresh: MutableLiveData<Int?> = MutableLiveData(1)

    var siblings: MutableLiveData<List<ProductData>> = MutableLiveData()
        private set

    fun getArticle(id: String, context: Context){

        // Only the already published article is compared, so two quick calls for the same id both
        // fetch while the first is still running.
        if(activeArticle.value?.id == id){
            return
        }

        viewModelScope.launch(Dispatchers.IO){

            try {
                val item = App.getInstance().component.networkRepository.getArticleById(id, Settings.language(context))
                withContext(Dispatchers.Main){
                    activeArticle.value = item
                }
            }
            catch (e: Exception){
                Log.e(TAG, "Failed to find article", e)
                withContext(Dispatchers.Main) {
                    // On failure a ProductData built from the id and a fresh random UUID is
                    // published in place of the fetched article.
                    activeArticle.value = ProductData(id, UUID.randomUUID())
                }
            }

        }
    }

    fun getSiblings(sibling: List<String>, context: Context){
        viewModelScope.launch(Dispatchers.IO){
            val list: ArrayList<ProductData> = arrayListOf()

            // Ids are fetched one at a time, so the result keeps the input order. A sibling that
            // fails to load is left out.
            for(item in sibling){
                try {
                    App.getInstance().component.networkRepository.getArticleById(item, Settings.language(context))?.let { list.add(it) }
                }
                catch (e: Exception){
                    Log.e(TAG, "Failed to find sibling", e)
                }
            }

            withContext(Dispatchers.Main){
                // Published even when empty, for example when every sibling fails, replacing any
                // earlier list.
                siblings.value = list
            }
        }
    }

    fun addImage(id: String, context: Context){
        viewModelScope.launch(Dispatchers.IO){
            try{
                val image = FileCache.downloadImage(id, context)
                image?.let{
                    withContext(Dispatchers.Main){
                        // If images holds null the add is skipped, yet refresh is still
                        // incremented.
                        images.value?.add(ImageObject(image, id))
                        refresh.value = refresh.value?.plus(1)
                    }
                }
            }
            catch (e: Exception){
                Log.e(TAG, "Failed to load image: $id", e)
            }

        }
    }

    fun clearImages(){
        // Clears in place without setting a value or bumping refresh, so observers are not
        // notified.
        images.value?.clear()
    }


}
