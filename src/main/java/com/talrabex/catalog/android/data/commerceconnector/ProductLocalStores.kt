/*
 * Turns a JSON response into nested model objects for product availability at local stores. The
 * top-level object scans its "getResult" array for a key matching the ResultGroups class name and
 * builds ResultGroups from it. ResultGroups wraps each element in a ResultGroup, which keeps only
 * its header and LocalStores entries. Each LocalStore reads its fields eagerly in property
 * initializers, so any missing required key makes construction throw JSONException. LocalStore
 * also travels through Parcel by writing its raw JSON plus three fields, which the Parcel
 * constructor reads back in the same order.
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

/**
 * resultGroups is set only when an entry of "getResult" carries the key; otherwise reading it
 * throws UninitializedPropertyAccessException, and if several entries carry it the last one wins.
 */
data class ProductLocalStores(val json: JSONObject) {
    private val tagGetResult = "getResult"
    lateinit var resultGroups: ResultGroups

    init {
        // A missing "getResult" key makes getJSONArray throw, so the whole object fails to
        // construct.
        val jArray = json.getJSONArray(tagGetResult)
        jArray.let { jsonArray ->
            for (i in 0 until jArray.length()) {
                jArray.getJSONObject(i)?.let { it: JSONObject ->
                    val keys = it.keys()
                    while (keys.hasNext()) {
                        val key = keys.next()
                        // simpleName of the nested class is "ResultGroups", so renaming the class
                        // changes which JSON key is matched.
                        if (key == ResultGroups::class.java.simpleName) {
                            val resultGroupsArray = it.getJSONArray(key)
                            resultGroups = ResultGroups(resultGroupsArray)
                        }
                    }
                }
            }
        }
    }

    data class ResultGroups(
        val jArray: JSONArray
    ) {

        /**
         * Filled in array order; every element must be a JSON object or getJSONObject throws.
         */
        val groups: MutableList<ResultGroup> = mutableListOf()

        init {

            for (i in 0 until jArray.length()) {
                val jsonObject: JSONObject = jArray.getJSONObject(i)
                groups.add(ResultGroup(jsonObject))
            }

        }

        data class ResultGroup(
                val json: JSONObject
        ) {

            /**
             * These stay null unless the matching key appears in the group object; keys not listed
             * in the when below are ignored.
             */
            var resultGroupHeader: ResultGroupHeader? = null
            var localStores: LocalStores? = null
            var onlineShops: OnlineShops? = null
            var locations: Locations? = null

            init {

                with(json) {

                    with(keys()) {
                        while (hasNext()) {
                            next().let { key ->

                                when (key) {

                                    "ResultGroupHeader" -> {
                                        json.getJSONObject(key).let {
                                            resultGroupHeader = ResultGroupHeader(it)
                                        }
                                    }

                                    // Matches the key "LocalStores", the nested class's simple
                                    // name.
                                    LocalStores::class.java.simpleName -> {
                                        json.getJSONArray(key).let {
                                            localStores = LocalStores(it)
                                        }
                                    }

                                }
                            }
                        }
                    }
                }
            }

            data class ResultGroupHeader(
                val json: JSONObject
            ) {

                /**
                 * GroupValue falls back to an empty string and RequestGeoLocation to null when
                 * absent; the other four keys are required, and ResultAmount and ResultOffset must
                 * convert to int.
                 */
                var GroupValue = json.optString("GroupValue")
                var ResultAmount = json.getInt("ResultAmount")
                var ResultAmountTotal = json.getString("ResultAmountTotal")
                var ResultOffset = json.getInt("ResultOffset")
                var ResultLimit = json.getString("ResultLimit")
                var RequestGeoLocation = json.opt("RequestGeoLocation")
            }

            data class OnlineShops(
                val json: JSONArray?
            )

            data class Locations(
                val json: JSONArray?
            )

            /**
             * The raw array is marked transient, so Java serialization keeps the parsed stores
             * list but not the JSON it came from.
             */
            data class LocalStores(
                @Transient val jArray: JSONArray
            ): Serializable {
                val stores: MutableList<LocalStore> = mutableListOf()

                init {

                    for (i in 0 until jArray.length()) {
                        val jsonObject: JSONObject = jArray.getJSONObject(i)
                        stores.add(LocalStore(jsonObject))
                    }

                }

                data class LocalStore(
                    @Transient val json: JSONObject
                ): Serializable, Parcelable{

                    /**
                     * Id, Name and CustomId are required; customId is typed nullable but getString
                     * never yields null here, so it only becomes null when the Parcel constructor
                     * reads a null back.
                     */
                    var id: String = json.getString("Id")
                    var customId: String? = json.getString("CustomId")
                    var name: String = json.getString("Name")
                    /**
                     * Each info array is converted to a list and mapped element by element, so the
                     * lists keep the JSON order.
                     */
                    var contactInfo = json.getJSONArray("ContactInfo").toJsonArrayList().map { ContactInfo(it) }
                    var geoInfo = json.getJSONArray("GeoInfo").toJsonArrayList().map { GeoInfo(it) }
                    var addressInfo = json.getJSONArray("AddressInfo").toJsonArrayList().map { AddressInfo(it) }
                    var offerInfo: OfferInfo = json.getJSONObject(OfferInfo::class.java.simpleName).let { OfferInfo(it) }

                    /**
                     * Re-parsing the stored JSON rebuilds every list first; id, customId and name
                     * then overwrite their parsed values. The reads must follow writeToParcel's
                     * order, and a null JSON string fails at the non-null assertion.
                     */
                    constructor(parcel: Parcel) : this(JSONObject(parcel.readString()!!)) {
                        id = parcel.readString() ?: ""
                        customId = parcel.readString()
                        name = parcel.readString() ?: ""
                    }

                    /**
                     * Converts every GeoInfo to a Location and returns the one with the smallest
                     * distanceTo; for entries 100 m and 2 km away the 100 m Location is returned.
                     * It returns a position, not a store, and throws when geoInfo is empty.
                     */
                    fun nearestStore(currentLocation: Location) : Location {
                        return geoInfo
                            .map { it.position().toLocation() }
                            .minByOrNull { it.distanceTo(currentLocation) }
                            ?: throw Exception("Failed to calculate nearest store")
                    }


                   data class GeoInfo(@Transient val json: JSONObject):Serializable {
                       val lng = json.getString("Lng")
                       val lat = json.getString("Lat")
                       val distance = json.getString("Distance")

                       fun position() = LatLng(lat.toDouble(), lng.toDouble())

                    }

                    /**
                     * The JSON travels first, then id, customId and name. They must be written in
                     * the same order the Parcel constructor reads them back.
                     */
                    override fun writeToParcel(parcel: Parcel, flags: Int) {
                        parcel.writeString(json.toString())
                        parcel.writeString(id)
                        parcel.writeString(customId)
                        parcel.writeString(name)
                    }

                    override fun describeContents(): Int {
                        return 0
                    }

                    /**
                     * Parcelable requires this creator to be reachable as CREATOR, which naming
                     * the companion object provides.
                     */
                    companion object CREATOR : Parcelable.Creator<LocalStore> {
                        override fun createFromParcel(parcel: Parcel): LocalStore {
                            return LocalStore(parcel)
                        }

                        override fun newArray(size: Int): Array<LocalStore?> {
                            return arrayOfNulls(size)
                        }
                    }


                    /**
                     * All four contact fields are required, so a missing key throws during
                     * construction.
                     */
                    data class ContactInfo(@Transient val json: JSONObject):Serializable {
                        val email = json.getString("Email")
                        val phone = json.getString("Phone")
                        val fax = json.getString("Fax")
                        val website = json.getString("Website")
                    }

                    data class AddressInfo(@Transient val json: JSONObject):Serializable {
                        val street = json.getString("Street")
                        /**
                         * Only street2 is optional and becomes an empty string when absent.
                         */
                        val street2 = json.optString("Street2")
                        val postcode = json.getString("Postcode")
                        val city = json.getString("City")
                    }

                    data class OfferInfo(@Transient val json: JSONObject): Serializable{
                        /**
                         * Offers are added in array order; the "Offers" array itself is required.
                         */
                        val offers: MutableList<Offer> = mutableListOf()

                        init {
                            json.getJSONArray("Offers").let { jsonArray ->
                                for (i in 0 until jsonArray.length()) {
                                    val jsonObject: JSONObject = jsonArray.getJSONObject(i)
                                    offers.add(Offer(jsonObject))
                                }
                            }
                        }

                        data class Offer(@Transient val json: JSONObject):Serializable {
                            /**
                             * Ean and Deeplink default to an empty string and EanQuantity to 0
                             * when absent, but the AvailabilityInfo array below is required.
                             */
                            val ean = json.optString("Ean")
                            val eanQuantity = json.optInt("EanQuantity")
                            val deepLink = json.optString("Deeplink")
                            val availabilityInfo: MutableList<AvailabilityInfo> = mutableListOf()

                            init {
                                json.getJSONArray("AvailabilityInfo").let { jsonArray ->
                                    for (i in 0 until jsonArray.length()) {
                                        val jsonObject: JSONObject = jsonArray.getJSONObject(i)
                                        availabilityInfo.add(AvailabilityInfo(jsonObject))
                                    }
                                }
                            }

                        }

                        data class AvailabilityInfo(@Transient val json: JSONObject):Serializable{
                            /**
                             * Every field here is optional and defaults to an empty string, so an
                             * empty JSON object still yields an entry.
                             */
                            val deliveryTime = json.optString("DeliveryTime")
                            val quantity = json.optString("Quantity")
                            val status = json.optString("Status")
                        }
                    }
                }
            }
        }
    }
}
