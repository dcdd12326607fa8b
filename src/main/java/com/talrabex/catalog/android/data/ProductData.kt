/*
 * Parses a product JSON object into ProductData. fromJson reads the id, the systemId UUID and the
 * optional siblings, then walks fieldGroups and hands each group to General, Images or
 * TechnicalInformation when the group's id equals that class's simple name. General and
 * TechnicalInformation receive a map from each field id to the map built from its fieldValues, and
 * General also keeps the raw group so it can later search it for the manual and logo fields.
 * Images collects the zoom image names, and TechnicalInformation flattens its map into
 * TechnicalData rows.
 */
package com.talrabex.catalog.android.data

import android.util.Log

import com.talrabex.catalog.android.extensions.toList
import com.talrabex.catalog.android.extensions.toMap
import com.talrabex.catalog.android.servercom.Litium

import java.util.UUID

import org.json.JSONArray
import org.json.JSONObject

/**
 * The group fields start null and are mutable so fromJson can assign them after construction.
 * siblingArticles defaults to an empty list, but fromJson passes null when the key is absent.
 */
data class ProductData(val id: String, val systemId: UUID, var general: General? = null, var images: Images? = null, var technicalInformation: TechnicalInformation? = null, var siblingArticles: List<String>? = emptyList())    {
    companion object {
        var TAG = "ProductData"
            private set
        private const val KEY_ID = "id"
        private const val KEY_FIELD_GROUPS = "fieldGroups"
        private const val KEY_FIELDS = "fields"
        private const val KEY_FIELD_VALUES = "fieldValues"
        private const val KEY_SIBLING_ARTICLES = "siblingArticles"
        private const val KEY_PRODUCT_LOGO = "supplierId"
        private const val KEY_PRODUCT_MANUAL = "product_manual_sheet"

        // Builds a product from its JSON object, filling in the known field groups
        fun fromJson(productObject : JSONObject) : ProductData
        {
            // A missing id, systemId or fieldGroups makes this throw JSONException out of
            // fromJson, and a malformed systemId makes UUID.fromString throw.
            val id = productObject.getString(KEY_ID)
            val systemId = UUID.fromString(productObject.getString("systemId"))
            var siblings : List<String>? = null
            // optJSONArray gives null when the key is absent or is not an array, so siblings then
            // stays null.
            val siblingArticles = productObject.optJSONArray(KEY_SIBLING_ARTICLES)
            siblingArticles?.let {
                siblings = siblingArticles.toList()
            }

            val product = ProductData(id, systemId, siblingArticles = siblings)

            val fieldGroups = productObject.getJSONArray(KEY_FIELD_GROUPS)
            val fieldGroupsLength = fieldGroups.length()
            for(i in 0 until fieldGroupsLength){

                val fieldGroup = fieldGroups.getJSONObject(i)
                val identifier = fieldGroup.getString(KEY_ID)

                // Group ids are compared to the nested classes' simple names, so renaming a class
                // changes which groups are recognised. A repeated group replaces the earlier
                // parsed value.
                if(identifier == General::class.java.simpleName)
                {
                    val articleMap = toArticleMap(fieldGroup)
                    product.general = General(articleMap, fieldGroup)
                }
                else if(identifier == Images::class.java.simpleName)
                {
                    product.images = Images(fieldGroup)
                }
                else if(identifier == TechnicalInformation::class.java.simpleName)
                {
                    val articleMap = toArticleMap(fieldGroup)
                    product.technicalInformation = TechnicalInformation(articleMap)
                }
                else
                {
                    Log.e("luna.catalog.android", "Retrieved unhandled product information")
                }
            }
            return product
        }
        /**
         * Maps each field's id to its converted fieldValues, in JSON order. A duplicate id keeps
         * the last values but the first position, and any missing key throws to the caller.
         */
        private fun toArticleMap(json: JSONObject) : LinkedHashMap<String, Map<String, String>>
        {
            val fields = json.getJSONArray(KEY_FIELDS)
            val map = LinkedHashMap<String, Map<String, String>>()
            val length = fields.length()
            for(i in 0 until length)
            {
                val field = fields.getJSONObject(i)
                val key = field.getString(KEY_ID)
                val json = field.getJSONArray(KEY_FIELD_VALUES)
                val values = json.toMap()

                map[key] = values
            }
            return map
        }
    }

    class Images()
    {
        val names : ArrayList<String> = arrayListOf()

        /**
         * Parse errors are caught and logged, so names keeps whatever was added before the failure
         * and construction does not throw.
         */
        constructor(json : JSONObject) : this(){
            val KEY_PRODUCT_ZOOM_IMAGES = "product_zoom_web_images"

            try
            {
                val fields = json.getJSONArray(KEY_FIELDS) // get field array
                val length = fields.length()
                for(i in 0 until length)    // go through fields array
                {
                    val field = fields.getJSONObject(i) // get each entry
                    val identifier = field.getString(KEY_ID) // get identifier

                    // Only the zoom images field is read. If it occurs more than once, the names
                    // from each occurrence are appended.
                    if(identifier == KEY_PRODUCT_ZOOM_IMAGES)   // Product zoom images
                    {
                        val values = field.getJSONArray(KEY_FIELD_VALUES)
                        val valueLength = values.length()
                        for(j in 0 until valueLength)   // All image values of the field
                        {
                            val imageMetaObject = values.getJSONObject(j)   // get image meta object
                            val imageName = imageMetaObject.getString("value")  // get image name
                            names.add(imageName)    // add name to list
                        }
                    }
                }
            }
            catch(e: Exception)
            {
                Log.e(TAG, "Failed to parse images!", e)
            }
        }

        /**
         * Serialises names to a JSON array string; for example, a.jpg and b.jpg give
         * ["a.jpg","b.jpg"].
         */
        fun json(): String {
            val imagesArray = JSONArray()
            names.forEach { name ->
                imagesArray.put(name)
            }
            return imagesArray.toString()
        }
    }

    /**
     * values holds the parsed field map, while jsonObject keeps the raw group that getPdfData and
     * getLogoUrl rescan.
     */
    data class General(val values: Map<String, Map<String, String>>, val jsonObject: JSONObject) {
        fun activeTechFields(): List<String> {
            // Splits on commas without trimming: "a, b" gives [a, " b"], an empty value gives one
            // empty string, and a missing field gives an empty list.
            val commaSeparatedIds = values["ActiveTechFields"]?.get("value")?.split(",") ?: emptyList()
            return commaSeparatedIds
        }

        /**
         * For example, an _url value of x gives the all-products base URL followed by /x.
         */
        fun productExternalUrl(): String {
            val sb = StringBuilder()
            sb.append(Litium.LITIUM_ALL_PRODUCTS_URL)
            sb.append('/')
            sb.append(values["_url"]?.get("value"))
            return sb.toString()
        }
        /**
         * Returns the fieldValues of the first manual-sheet field. It gives null when there is no
         * match or when a parse error occurs, which is logged.
         */
        fun getPdfData():JSONArray?{
            try {
                val fields = jsonObject.getJSONArray(KEY_FIELDS) // get field array
                val length = fields.length()
                for(i in 0 until length) {
                    val field = fields.getJSONObject(i) // get each entry
                    val identifier = field.getString(KEY_ID) // get identifier
                    if(identifier == KEY_PRODUCT_MANUAL) {
                        return field.getJSONArray(KEY_FIELD_VALUES)
                    }
                }
            }
            catch(e: Exception){
                Log.e(TAG, "Failed to parse files!", e)
            }
            return null
        }

        /**
         * Returns the first value of the first supplierId field that has entries. An empty values
         * array moves the search to later fields, and no match or a parse error gives null.
         */
        fun getLogoUrl(): String? {
            try {
                val fields = jsonObject.getJSONArray(KEY_FIELDS) // get field array
                for (i in 0 until fields.length()) {
                    val field = fields.getJSONObject(i) // get each entry
                    val identifier = field.getString(KEY_ID) // get identifier
                    if (identifier == KEY_PRODUCT_LOGO) {
                        val fieldValues = field.getJSONArray(KEY_FIELD_VALUES)
                        if(fieldValues.length()>0){
                            return fieldValues.getJSONObject(0).getString("value")
                        }
                    }
                }
            }
            catch(e: Exception){
                Log.e(TAG, "Failed to parse files!", e)
            }
            return null
        }
    }

    data class TechnicalInformation(val values: Map<String, Map<String, String>>) {

        /**
         * Produces one row per field, in map order. A missing value falls back to the field id,
         * and a missing name or culture becomes "". For example, field weight with only the name
         * Weight gives TechnicalData(weight, weight, Weight, "").
         */
        fun toTechnicalData() : List<TechnicalData>
        {
            return values.map {
                val value = it.value["value"] ?: it.key
                val name = it.value["name"] ?: ""
                val culture = it.value["culture"] ?: ""

                TechnicalData(it.key, value, name, culture)
            }
        }
    }

    data class TechnicalData(val id: String, val value: String, val name: String, val culture: String)
}
