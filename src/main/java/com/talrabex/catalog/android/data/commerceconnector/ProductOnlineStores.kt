/*
 * Parses a product search response, given as an org.json tree, into nested data classes: the root
 * reads the first element of "getResult", each ResultGroup reads its header and its shops, each
 * OnlineShop reads its contact entries and an OfferInfo, and each Offer reads its article numbers,
 * availability, price and order entries. All parsing runs in init blocks, so building the root
 * walks the whole tree at once. A required key that is missing throws JSONException out of the
 * root constructor. Optional scalars go through optString/optInt and become "" or 0 when absent.
 * OnlineShop can also travel in a Parcel, carrying only its string fields.
 */
package com.talrabex.catalog.android.data.commerceconnector

import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.Keep
import java.io.Serializable
import org.json.JSONArray
import org.json.JSONObject

/**
 * equals and hashCode depend only on json, because every other property is declared in the body.
 * The JSON fields are transient (org.json is not serializable): a deserialized copy keeps the
 * parsed properties only.
 */
@Keep
data class ProductOnlineStores(
  @Transient val json: JSONObject
) : Serializable {
  /**
   * Typed as the body-less ResultGroupHeader declared at the end of this class, not ResultGroup's
   * parsed one, so it only wraps the whole first "getResult" object (which also holds
   * "ResultGroups") and extracts no fields.
   */
  val resultGroupHeader: ResultGroupHeader?
  val resultGroups: MutableList<ResultGroup> = arrayListOf()

  /**
   * Requires "getResult" to be a non-empty array whose first element has a "ResultGroups" array;
   * otherwise getJSONArray/getJSONObject throw JSONException and no object is built. Only element
   * 0 is read, and later elements are ignored.
   */
  init {
    resultGroupHeader = ResultGroupHeader(json.getJSONArray("getResult").getJSONObject(0))

    // One ResultGroup per entry, in array order: for {"getResult":[{"ResultGroups":[a,b]}]} the
    // list becomes [ResultGroup(a), ResultGroup(b)], and an empty array leaves it empty. The array
    // is looked up again on every pass.
    for (i in 0 until json.getJSONArray("getResult").getJSONObject(0).getJSONArray("ResultGroups").length()) {
      resultGroups.add(ResultGroup(json.getJSONArray("getResult").getJSONObject(0).getJSONArray("ResultGroups").getJSONObject(i)))
    }
  }

  /**
   * Each group needs a "ResultGroupHeader" object and an "OnlineShops" array, while "Locations" is
   * optional.
   */
  @Keep
  data class ResultGroup(
    @Transient val json: JSONObject
  ) : Serializable {
    val resultGroupHeader: ResultGroupHeader?
    val onlineShops: MutableList<OnlineShop> = arrayListOf()
    val locations: String?

    init {
      // The key comes from the class's simple name, "ResultGroupHeader", so renaming the nested
      // class changes the key read. Inside ResultGroup the name resolves to the nested header with
      // parsed fields, not to the outer wrapper.
      resultGroupHeader = ResultGroupHeader(json.getJSONObject(ResultGroupHeader::class.java.simpleName))
      for (i in 0 until json.getJSONArray("OnlineShops").length())
        onlineShops.add(OnlineShop(json.getJSONArray("OnlineShops").getJSONObject(i)))

      // An absent key yields "", so this is non-null after parsing.
      locations = json.optString("Locations")
    }

    /**
     * Every key is optional: strings default to "" and the two Int counts default to 0.
     */
    @Keep
    data class ResultGroupHeader(
      @Transient val json: JSONObject
    ) : Serializable {
      val groupValue: String?
      val resultAmount: Int
      val resultAmountTotal: String?
      val resultOffset: Int
      val resultLimit: String?
      val requestGeoLocation: String?

      init {
        groupValue = json.optString("GroupValue")
        // A missing value gives 0, which cannot be told apart from an explicit 0.
        resultAmount = json.optInt("ResultAmount")
        resultAmountTotal = json.optString("ResultAmountTotal")
        resultOffset = json.optInt("ResultOffset")
        resultLimit = json.optString("ResultLimit")
        requestGeoLocation = json.optString("RequestGeoLocation")
      }
    }

    /**
     * A shop needs an "Id" and a "ContactInfo" array; every other key is optional.
     */
    @Keep
    data class OnlineShop (
      @Transient val json: JSONObject
    ) : Serializable, Parcelable {
      /**
       * Declared var so the Parcel constructor can overwrite the values the primary constructor
       * derived from its stub JSON.
       */
      var id: String?
      var name: String?
      var description: String?
      val contactInfo: MutableList<ContactInfo> = arrayListOf()
      var priority: String?
      val isMobileReady: String?
      var logos: String?
      var customerRestriction: String?
      var currency: String?
      var offerInfo: OfferInfo
      var paymentOptions: String?
      var shippingDefinitions: String?
      var productGroups: String?
      var images: String?
      var events: String?
      var customFields: String?

      init {
        id = json.getString("Id")
        name = json.optString("Name")
        description = json.optString("Description")

        // The key is "ContactInfo", taken from the nested class's simple name.
        for (i in 0 until json.getJSONArray(ContactInfo::class.java.simpleName).length()) {
          contactInfo.add(
            ContactInfo(
              json.getJSONArray(ContactInfo::class.java.simpleName).getJSONObject(i)
            )
          )
        }

        priority = json.optString("Priority")
        isMobileReady = json.optString("IsMobileReady")
        logos = json.optString("Logos")
        customerRestriction = json.optString("CustomerRestriction")
        currency = json.optString("Currency")
        // optJSONObject gives null when the key is missing or not an object; OfferInfo accepts
        // null and then keeps an empty offer list.
        offerInfo = OfferInfo(json.optJSONObject(OfferInfo::class.java.simpleName))
        paymentOptions = json.optString("PaymentOptions")
        shippingDefinitions = json.optString("ShippingDefinitions")
        productGroups = json.optString("ProductGroups")
        images = json.optString("Images")
        events = json.optString("Events")
        customFields = json.optString("CustomFields")
      }

      // Starts from a stub holding the required keys; the values are then read from the parcel
      constructor(parcel: Parcel) : this(
        JSONObject().put("Id", "").put(ContactInfo::class.java.simpleName, JSONArray())
      ) {
        // Reads must follow exactly the order of writeToParcel, because a Parcel carries no field
        // names. Null id, name and description become "", while the other fields keep null.
        // contactInfo stays empty, offerInfo has no offers and isMobileReady is "", since none of
        // them is written to the parcel.
        id = parcel.readString() ?: ""
        name = parcel.readString() ?: ""
        description = parcel.readString() ?: ""
        priority = parcel.readString()
        logos = parcel.readString()
        customerRestriction = parcel.readString()
        currency = parcel.readString()
        paymentOptions = parcel.readString()
        shippingDefinitions = parcel.readString()
        productGroups = parcel.readString()
        images = parcel.readString()
        events = parcel.readString()
        customFields = parcel.readString()
      }

      /**
       * Writes the 13 string fields only; changing this order or adding a field needs the same
       * change in the Parcel constructor.
       */
      override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(name)
        parcel.writeString(description)
        parcel.writeString(priority)
        parcel.writeString(logos)
        parcel.writeString(customerRestriction)
        parcel.writeString(currency)
        parcel.writeString(paymentOptions)
        parcel.writeString(shippingDefinitions)
        parcel.writeString(productGroups)
        parcel.writeString(images)
        parcel.writeString(events)
        parcel.writeString(customFields)
      }

      /**
       * No file descriptors are written, so no content flags are reported.
       */
      override fun describeContents(): Int {
        return 0
      }

      /**
       * Named CREATOR as the Parcelable contract requires; Android looks up this static field to
       * rebuild shops from a Parcel.
       */
      companion object CREATOR : Parcelable.Creator<OnlineShop> {
        override fun createFromParcel(parcel: Parcel): OnlineShop {
          return OnlineShop(parcel)
        }

        override fun newArray(size: Int): Array<OnlineShop?> {
          return arrayOfNulls(size)
        }
      }

      /**
       * All four keys are optional, and each missing one becomes "".
       */
      @Keep
      data class ContactInfo(
        @Transient val json: JSONObject
      ) : Serializable {
        val email: String?
        val Phone: String?
        val fax: String?
        val website: String?

        init {
          this.email = json.optString("Email")
          this.Phone = json.optString("Phone")
          this.fax = json.optString("Fax")
          this.website = json.optString("Website")
        }
      }

      /**
       * Follows the ContactInfo pattern: six optional address keys, each defaulting to "".
       */
      @Keep
      data class AddressInfo(
        @Transient val json: JSONObject
      ) : Serializable {
        val street: String?
        val street2: String?
        val postcode: String?
        val city: String?
        val county: String?
        val country: String?

        init {
          this.street = json.optString("Street")
          this.street2 = json.optString("Street2")
          this.postcode = json.optString("Postcode")
          this.city = json.optString("City")
          this.county = json.optString("County")
          this.country = json.optString("Country")
        }
      }

      /**
       * The null default lets a shop without "OfferInfo" still be built, with an empty offer list.
       */
      @Keep
      data class OfferInfo(
        @Transient val json: JSONObject? = null
      ) : Serializable {
        val offers: MutableList<Offer> = arrayListOf()

        init {
          // A missing or non-array "Offers" skips the loop, leaving offers empty.
          json?.optJSONArray("Offers")?.let {
            for (i in 0 until it.length()) {
              offers.add(Offer(it.optJSONObject(i)))
            }
          }
        }

        /**
         * Four arrays are required: if "AdditionalArticleNumbers", "AvailabilityInfo",
         * "OfferPriceInfo" or "OfferOrderInfo" is missing, JSONException propagates through
         * OfferInfo and OnlineShop up to the root constructor. Scalar keys stay optional.
         */
        @Keep
        data class Offer(
          @Transient val json: JSONObject
        ) : Serializable {
          val ean: String?
          val eanQuantity: Int
          val deepLink: String?
          val additionalArticleNumbers: MutableList<AdditionalArticleNumber> = arrayListOf()
          val availabilityInfo: MutableList<AvailabilityInfo> = arrayListOf()
          /**
           * Transient like json, so a deserialized Offer carries no price array; only an instance
           * built from JSON holds it.
           */
          @Transient val offerPriceInfo: JSONArray
          val offerOrderInfo: MutableList<OfferOrderInfo> = arrayListOf()
          val merchantArticleCustomFields: String?
          val ManufacturerArticleCustomFields: String?

          init {
            ean = json.optString("Ean")
            eanQuantity = json.optInt("EanQuantity")
            // The key read is "Deeplink", with that casing.
            deepLink = json.optString("Deeplink")

            for (i in 0 until json.getJSONArray("AdditionalArticleNumbers").length())
              additionalArticleNumbers.add(
                AdditionalArticleNumber(
                  json.getJSONArray("AdditionalArticleNumbers").getJSONObject(i)
                )
              )

            for (i in 0 until json.getJSONArray("AvailabilityInfo").length())
              availabilityInfo.add(
                AvailabilityInfo(
                  json.getJSONArray("AvailabilityInfo").getJSONObject(i)
                )
              )

            // Callers get the raw JSONArray and read prices from it directly, for example
            // getJSONObject(0).optString("OfferPriceGross").
            offerPriceInfo = json.getJSONArray("OfferPriceInfo")
            // The parsed entries are not kept; the raw array is exposed instead
            val offerPriceInfoList = arrayListOf<OfferPriceInfo>()
            for (i in 0 until json.getJSONArray("OfferPriceInfo").length())
              offerPriceInfoList.add(
                OfferPriceInfo(
                  json.getJSONArray("OfferPriceInfo").getJSONObject(i)
                )
              )

            for (i in 0 until json.getJSONArray("OfferOrderInfo").length())
              offerOrderInfo.add(
                OfferOrderInfo(
                  json.getJSONArray("OfferOrderInfo").getJSONObject(i)
                )
              )

            merchantArticleCustomFields = json.optString("MerchantArticleCustomFields")
            ManufacturerArticleCustomFields = json.optString("ManufacturerArticleCustomFields")
          }

          /**
           * Three optional article-number keys, each defaulting to "".
           */
          @Keep
          data class AdditionalArticleNumber(
            @Transient val json: JSONObject
          ) : Serializable {
            val pzn: String?
            val manufacturerArticleNumber: String?
            val merchantArticleNumber: String?

            init {
              pzn = json.optString("Pzn")
              manufacturerArticleNumber = json.optString("ManufacturerArticleNumber")
              merchantArticleNumber = json.optString("MerchantArticleNumber")
            }
          }

          /**
           * Quantity is kept as a string, and each missing key becomes "".
           */
          @Keep
          data class AvailabilityInfo(
            @Transient val json: JSONObject
          ) : Serializable {
            val deliveryTime: String?
            val quantity: String?
            val status: String?

            init {
              deliveryTime = json.optString("DeliveryTime")
              quantity = json.optString("Quantity")
              status = json.optString("Status")
            }
          }

          /**
           * Net, gross and VAT stay strings exactly as sent, with no numeric parsing; missing keys
           * give "".
           */
          @Keep
          data class OfferPriceInfo(
            @Transient val json: JSONObject
          ) : Serializable {
            val offerPriceNet: String?
            val offerPriceGross: String?
            val offerPriceVat: String?

            init {
              offerPriceNet = json.optString("OfferPriceNet")
              offerPriceGross = json.optString("OfferPriceGross")
              offerPriceVat = json.optString("OfferPriceVat")
            }
          }

          /**
           * Both keys are optional and default to "".
           */
          @Keep
          data class OfferOrderInfo(
            @Transient val json: JSONObject
          ) : Serializable {
            val minOrderValue: String?
            val orderUnit: String?

            init {
              minOrderValue = json.optString("MinOrderValue")
              orderUnit = json.optString("OrderUnit")
            }
          }
        }
      }
    }
  }

  /**
   * Wraps the first "getResult" object without reading any field, so equals compares only that
   * json.
   */
  @Keep
  data class ResultGroupHeader(
    @Transient val json: JSONObject
  ) : Serializable
}
