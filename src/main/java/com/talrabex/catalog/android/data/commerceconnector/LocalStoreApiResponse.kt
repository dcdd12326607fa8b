/*
 * Parses a store-search JSON response into nested typed objects. The top-level init walks the
 * getResult array and builds a ResultGroupsHeader and a ResultGroups list; each ResultGroup then
 * fills its header, local stores, online shops and locations from matching keys. All parsing runs
 * eagerly in constructors and init blocks, so a missing required key or a wrong value type raises
 * JSONException during construction. LocalStore can also be passed between Android components as a
 * Parcelable, carrying its source JSON so its nested lists are rebuilt on arrival, and it can pick
 * the geo position nearest to a given location.
 */
package com.talrabex.catalog.android.data.commerceconnector

import android.location.Location
import android.os.Parcel
import android.os.Parcelable
import com.google.android.gms.maps.model.LatLng
import com.talrabex.catalog.android.extensions.toJsonArrayList
import com.talrabex.catalog.android.extensions.toLocation
import java.io.Serializable
import org.json.JSONArray
import org.json.JSONObject

data class LocalStoreApiResponse(val json: JSONObject) {
    private val tagGetResult = "getResult"

    /**
     * Both lateinit properties are set only if some element of getResult carries the matching key;
     * reading one that was never set throws UninitializedPropertyAccessException.
     */
    lateinit var resultsGroupsHeader: ResultGroupsHeader
    lateinit var resultGroups: ResultGroups

    data class ResultGroupsHeader(val json: JSONObject) {
        /**
         * getString and getInt throw when the key is absent, so those four fields plus GroupAmount
         * are required; optString fields fall back to an empty string.
         */
        val SourceId: String = json.getString("SourceId")
        val SourceType: String = json.getString("SourceType")
        val Granularity: String = json.getString("Granularity")
        val ItemType: String = json.getString("ItemType")
        val IsError = json.optString("IsError")
        val ErrorMessage = json.optString("ErrorMessage")
        val GroupKey = json.optString("GroupKey")
        val GroupAmount = json.getInt("GroupAmount")
    }

    data class ResultGroups(val jArray: JSONArray) {
        /**
         * Built eagerly with one ResultGroup per array element, kept in array order; an element
         * that is not a JSON object makes getJSONObject throw.
         */
        val groups = mutableListOf<ResultGroup>().apply {
            repeat(jArray.length()) { add(ResultGroup(jArray.getJSONObject(it))) }
        }

        data class ResultGroup(val json: JSONObject) {
            var resultGroupHeader: ResultGroupHeader? = null
            var localStores: LocalStores? = null
            var onlineShops: OnlineShops? = null
            var locations: Locations? = null

            init {
                val iterator = json.keys()
                while(iterator.hasNext()) {
                    val key = iterator.next()
                    // Keys are matched against nested class simple names, so "LocalStores",
                    // "OnlineShops" and "Locations" are the expected keys and renaming a class
                    // changes what is parsed. Unmatched keys are ignored, and each of the four
                    // properties stays null when its key is absent.
                    when(key) {
                        "ResultGroupHeader" -> resultGroupHeader = ResultGroupHeader(json.getJSONObject(key))
                        // getJSONArray throws if LocalStores is not an array, whereas optJSONArray
                        // for the other two yields null, which those wrappers accept.
                        LocalStores::class.java.simpleName -> localStores = LocalStores(json.getJSONArray(key))
                        OnlineShops::class.java.simpleName -> onlineShops = OnlineShops(json.optJSONArray(key))
                        Locations::class.java.simpleName -> locations = Locations(json.optJSONArray(key))
                    }
                }
            }

            data class ResultGroupHeader(val json: JSONObject) {
                var GroupValue = json.optString("GroupValue")
                var ResultAmount = json.getInt("ResultAmount")
                var ResultAmountTotal = json.getString("ResultAmountTotal")
                var ResultOffset = json.getInt("ResultOffset")
                var ResultLimit = json.getString("ResultLimit")
                /**
                 * opt returns whatever value is stored, such as an object, string or number, or
                 * null, without any type conversion.
                 */
                var RequestGeoLocation = json.opt("RequestGeoLocation")
            }

            data class LocalStores(@Transient val jArray: JSONArray) : Serializable {
                val stores = mutableListOf<LocalStore>().apply {
                    repeat(jArray.length()) { add(LocalStore(jArray.getJSONObject(it))) }
                }

                /**
                 * Properties declared after the init block are initialised after it, in
                 * declaration order, so priority, currency and offerInfo are read from json once
                 * id, name and the info lists are set.
                 */
                data class LocalStore(@Transient val json: JSONObject): Serializable, Parcelable {
                    var id: String
                    var customId: String? = null
                    var name: String
                    var description: String

                    var contactInfo: List<ContactInfo>
                    var geoInfo: List<GeoInfo>
                    var addressInfo: List<AddressInfo>

                    init {
                        id = json.getString("Id")
                        customId = json.getString("CustomId")
                        name = json.getString("Name")
                        description = ""

                        val contactInfos = json.getJSONArray("ContactInfo").toJsonArrayList()
                        contactInfo = contactInfos.map { ContactInfo(it) }
                        geoInfo = json.getJSONArray("GeoInfo").toJsonArrayList().map { GeoInfo(it) }
                        addressInfo = json.getJSONArray("AddressInfo").toJsonArrayList().map { AddressInfo(it) }
                    }

                    var storeType: String? = ""
                    var priority: String? = json.optString("Priority")
                    var logos: String? = ""
                    var customerRestriction: String? = ""
                    var currency: String? = json.optString("Currency")
                    @Transient var offerInfo: JSONObject? = json.optJSONObject("OfferInfo")
                    var openingHours: String? = ""
                    var paymentOptions: String? = ""
                    var shippingDefinitions: String? = ""
                    var productGroups: String? = ""
                    var images: String? = ""
                    var events: String? = ""
                    var customFields: String? = ""

                    /**
                     * Fields are read in exactly the order writeToParcel writes them, so any field
                     * added or moved must change both methods together. contactInfo, geoInfo,
                     * addressInfo and offerInfo are parsed again from the JSON, which travels first.
                     */
                    constructor(parcel: Parcel) : this(JSONObject(parcel.readString()!!)) {
                        // The elvis fallbacks keep id, name and description non-null even if a
                        // null was parcelled, because these properties are declared non-nullable.
                        id = parcel.readString() ?: ""
                        customId = parcel.readString()
                        name = parcel.readString() ?: ""
                        description = parcel.readString() ?: ""
                        storeType = parcel.readString()
                        priority = parcel.readString()
                        logos = parcel.readString()
                        customerRestriction = parcel.readString()
                        currency = parcel.readString()
                        openingHours = parcel.readString()
                        paymentOptions = parcel.readString()
                        shippingDefinitions = parcel.readString()
                        productGroups = parcel.readString()
                        images = parcel.readString()
                        events = parcel.readString()
                        customFields = parcel.readString()
                    }

                    /**
                     * Each GeoInfo position becomes a Location and the one with the smallest
                     * distanceTo the current location wins; for example, with pins 300 m and 1.2
                     * km away, the 300 m pin is returned. An empty geoInfo list leaves no
                     * candidate, and the call ends in an exception instead of returning a
                     * location.
                     */
                    fun nearestStore(currentLocation: Location) : Location {
                        val storePins = geoInfo.map { it.position().toLocation() }
                        return storePins.minBy { it.distanceTo(currentLocation) } ?: throw Exception("Failed to calculate nearest store")
                    }

                    override fun writeToParcel(parcel: Parcel, flags: Int) {
                        // The whole source JSON is written even though the parsed lists are also
                        // held, so the parcel grows with the size of the store's JSON.
                        parcel.writeString(json.toString())
                        parcel.writeString(id)
                        parcel.writeString(customId)
                        parcel.writeString(name)
                        parcel.writeString(description)
                        parcel.writeString(storeType)
                        parcel.writeString(priority)
                        parcel.writeString(logos)
                        parcel.writeString(customerRestriction)
                        parcel.writeString(currency)
                        parcel.writeString(openingHours)
                        parcel.writeString(paymentOptions)
                        parcel.writeString(shippingDefinitions)
                        parcel.writeString(productGroups)
                        parcel.writeString(images)
                        parcel.writeString(events)
                        parcel.writeString(customFields)
                    }

                    override fun describeContents(): Int {
                        return 0
                    }

                    /**
                     * Coordinates arrive as strings and are kept that way; only position converts
                     * them, so a non-numeric Lat or Lng fails there rather than at parse time.
                     */
                    data class GeoInfo(@Transient val json: JSONObject) : Serializable {
                        val lng = json.getString("Lng")
                        val lat = json.getString("Lat")
                        val distance = json.getString("Distance")

                        fun position(): LatLng {
                            // LatLng takes latitude first; for example, Lat "52.5" and Lng "13.4"
                            // give LatLng(52.5, 13.4).
                            return LatLng(lat.toDouble(), lng.toDouble())
                        }
                    }

                    /**
                     * Every contact field uses getString, so each ContactInfo entry must carry all
                     * four keys or construction of the whole LocalStore fails.
                     */
                    data class ContactInfo(@Transient val json: JSONObject) : Serializable {
                        val email = json.getString("Email")
                        val phone = json.getString("Phone")
                        val fax = json.getString("Fax")
                        val website = json.getString("Website")
                    }

                    data class AddressInfo(@Transient val json: JSONObject) : Serializable {
                        val street = json.getString("Street")
                        /**
                         * Street2 alone is optional and becomes an empty string when missing; the
                         * other address keys are required.
                         */
                        val street2 = json.optString("Street2")
                        val postcode = json.getString("Postcode")
                        val city = json.getString("City")
                    }

                    /**
                     * Android locates this object through the CREATOR name to rebuild LocalStore
                     * instances from a parcel.
                     */
                    companion object CREATOR : Parcelable.Creator<LocalStore> {
                        override fun createFromParcel(parcel: Parcel): LocalStore {
                            return LocalStore(parcel)
                        }

                        override fun newArray(size: Int): Array<LocalStore?> {
                            return arrayOfNulls(size)
                        }
                    }
                }
            }

            /**
             * These two groups keep the raw array, possibly null, without parsing its entries.
             */
            data class OnlineShops(val json: JSONArray?)
            data class Locations(val json: JSONArray?)
        }
    }

    init {
        // getResult is required; a response without it makes construction throw.
        val array = json.getJSONArray(tagGetResult)
        for (i in 0 until array.length()) {
            array.getJSONObject(i)?.let { jsonObject ->
                val keys = jsonObject.keys()
                while(keys.hasNext()) {
                    val key = keys.next()
                    // Top-level keys are matched by class simple name the same way as in
                    // ResultGroup. If several elements carry the same key, the later element
                    // replaces the earlier value.
                    when(key) {
                        ResultGroupsHeader::class.java.simpleName -> {
                            val rgHeader = jsonObject.getJSONObject(key)
                            resultsGroupsHeader = ResultGroupsHeader(rgHeader)
                        }
                        ResultGroups::class.java.simpleName -> {
                            val rgs = jsonObject.getJSONArray(key)
                            resultGroups = ResultGroups(rgs)
                        }
                    }
                }
            }
        }
    }
}
