package com.talrabex.catalog.android.servercom

import com.talrabex.catalog.android.data.commerceconnector.ProductLocalStores
import com.talrabex.catalog.android.settings.Settings
import java.io.IOException
import java.net.URL
import java.net.URLEncoder
import javax.net.ssl.HttpsURLConnection
import org.json.JSONException
import org.json.JSONObject

/**
 * Commerce Connector Interface: physical stores, the stores and the online shops that have an EAN
 * in stock, for the country set in Settings. Assumes Litium.context is set, as Litium does.
 */
class CommerceConnector {
    companion object {
        private const val COMMERCE_CONNECTOR_BASE_URL = "https://connector.example/"
        private const val STORES_PATH = "connector/stores"
        private const val IN_STOCK_STORES_PATH = "connector/stores/instock"
        private const val ONLINE_SHOPS_PATH = "connector/onlineshops"
        const val PAGE_SIZE = 50

        private var TAG = "CommerceConnector"

        /**
         * one page of [PAGE_SIZE] physical stores from offset, in the shape LocalStoreApiResponse
         * parses
         */
        @Throws(IOException::class)
        fun allLocalStores(offset: String): String {
            return retrieveText("$STORES_PATH?country=${country()}&offset=${encodeUTF8(offset)}&limit=$PAGE_SIZE")
        }

        /**
         * the online shops having the ean in stock, in the shape ProductOnlineStores parses
         */
        @Throws(IOException::class)
        fun inStockOnlineStores(ean: String): String {
            return retrieveText("$ONLINE_SHOPS_PATH?country=${country()}&ean=${encodeUTF8(ean)}")
        }

        @Throws(IOException::class, JSONException::class)
        fun inStockLocalStores(ean: String): ProductLocalStores {
            val json = retrieveText("$IN_STOCK_STORES_PATH?country=${country()}&ean=${encodeUTF8(ean)}")
            return ProductLocalStores(JSONObject(json))
        }

        private fun country(): String = encodeUTF8(Settings.country(Litium.context).lowercase())

        private fun encodeUTF8(to_encode: String): String = URLEncoder.encode(to_encode, "UTF-8")

        /**
         * GETs the path below [COMMERCE_CONNECTOR_BASE_URL]; any answer but 200 throws
         */
        @Throws(IOException::class)
        private fun retrieveText(path: String): String {
            val con = URL(COMMERCE_CONNECTOR_BASE_URL + path).openConnection() as HttpsURLConnection
            try {
                if (con.responseCode != HttpsURLConnection.HTTP_OK) {
                    throw IOException("$TAG: ${con.responseCode} ${con.responseMessage} for $path")
                }
                return con.inputStream.bufferedReader().use { it.readText() }
            } finally {
                con.disconnect()
            }
        }
    }
}
