/*
 * Talks to the shop's HTTPS API through one process-wide object. Each public call builds a URL
 * under a host derived from the country setting of [context], makes sure a bearer token is cached,
 * sends the request with that token, and turns the response body into JSON or a bitmap for the
 * catalog data types. Every call shares the token and its expiry, and a client-credentials request
 * refreshes them on demand. [context] has to be assigned before any URL is built, because every
 * base URL getter reads it. Most JSON reads go through retrieveData, which turns any failure into
 * an empty object.
 */
package com.talrabex.catalog.android.servercom

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Log
import com.talrabex.catalog.android.data.CategoryArticles
import com.talrabex.catalog.android.data.CategoryData
import com.talrabex.catalog.android.data.ProductData
import com.talrabex.catalog.android.data.RecommendationData
import com.talrabex.catalog.android.extensions.addBearerToken
import com.talrabex.catalog.android.extensions.toApiQuery
import com.talrabex.catalog.android.filter.FilterResponse
import com.talrabex.catalog.android.settings.Settings
import java.io.IOException
import java.net.MalformedURLException
import java.net.URL
import java.net.URLEncoder
import javax.net.ssl.HttpsURLConnection
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Litium Interface The purpose of this class is to fetch or send data to Litium Assumptions, the
 * context must be set before use. Authentication occurs if the set [authBackBearer]
 * has expired or is null Call [ensureTokenAuthentication]
 */
class Litium {
    companion object {
        /**
         * Cached token sent as the bearer header on every request; it stays null until the first
         * successful auth.
         */
        private var authBackBearer: String? = null
        /**
         * Expiry as epoch milliseconds; the starting value 0 makes hasBearer false, so the first
         * request authenticates.
         */
        private var authTokenExpireTime: Long = 0


        /**
         * whether a bearer token is held and has not expired yet
         */
        private fun hasBearer(): Boolean {
            return authBackBearer != null && System.currentTimeMillis() < authTokenExpireTime
        }

        /**
         * fetches a new bearer token from [LITIUM_AUTH_PATH]
         */
        @Throws(IOException::class, JSONException::class)
        private fun auth() {
            // Client id and secret are URL-encoded here, before toApiQuery joins the pairs into
            // the form body.
            val postDataString = mapOf(
                GRANT_TYPE to CLIENT_CREDENTIALS,
                CLIENT_ID to encodeUTF8(MOBILEAPI),
                CLIENT_SECRET to encodeUTF8(PASSWORD)
            ).toApiQuery()

            val url = URL(LITIUM_BASE_URL + LITIUM_AUTH_PATH)

            val con = url.openConnection() as HttpsURLConnection
            con.requestMethod = "POST"
            // doOutput must be true before outputStream is opened, otherwise the POST body cannot
            // be written.
            con.doOutput = true

            con.outputStream.bufferedWriter().use {
                it.write(postDataString)
            }
            // Reading inputStream sends the request and waits for the token response; a failing
            // status surfaces as an IOException and leaves both token fields unchanged.
            val input = con.inputStream
            val readContent = input.bufferedReader().use { it.readText() }
            val json = JSONObject(readContent)
            authBackBearer = json.getString(ACCESS_TOKEN)
            // expires_in is in seconds, so it is scaled to milliseconds; for example, expires_in
            // 3600 gives an expiry 3,600,000 ms after now.
            authTokenExpireTime = System.currentTimeMillis() + (json.getInt(EXPIRES_IN))*1000

            input.close()
        }

        /**
         * Posts a JSON mail message with the fixed sender address and HTML flag; the response
         * status and body are only logged, not returned.
         */
        @Throws(IOException::class, JSONException::class)
        fun sendEmail(mailTo: String, subject: String, body: String) {
            val data = JSONObject()
                .put(MAIL_FROM, LUNAKATALOGUE_MAIL)
                .put(MAIL_TO, mailTo)
                .put(SUBJECT, subject)
                .put(BODY, body)
                .put(IS_HTML, "true")
                .toString()
            // If no valid token is cached this blocks on auth; an auth failure propagates and no
            // mail request is made.
            ensureTokenAuthentication()
            val url = URL(LITIUM_SEND_MAIL_URL)
            val con = url.openConnection() as HttpsURLConnection
            con.requestMethod = "POST"
            con.setRequestProperty("Content-Type", "application/json")
            con.addBearerToken(authBackBearer)
            con.doOutput = true
            con.outputStream.bufferedWriter().use {
                it.write(data)
            }

            // responseMessage and responseCode are read before inputStream, so the status is
            // logged even when inputStream then throws for an error status.
            val error = con.responseMessage
            Log.e(TAG, error)
            val responseCode = con.responseCode
            Log.e(TAG, "$responseCode")

            val input = con.inputStream
            val searchJSON = input.bufferedReader().use { it.readText() }

            Log.i(TAG, searchJSON)
            input.close()
        }

        @Throws(IOException::class, JSONException::class)
        private fun ensureTokenAuthentication() {
            // Refreshes only when there is no token or its expiry has passed; there is no safety
            // margin, so a token that expires while a request is in transit is still sent.
            if (!hasBearer()) {
                auth()
            }
        }

        /**
         * Searches within the given categories; only searchPhrase and language pass through
         * encodeUTF8 before toApiQuery, so categoryIds and mainCategoryId are passed on exactly as
         * given.
         */
        @Throws(IOException::class, JSONException::class)
        fun searchForArticlesInCategories(
            searchPhrase: String,
            mainCategoryId: String,
            categoryIds: String,
            language: String,
            page: Int,
            numberOfResults: Int,
            filters: String

        ): SearchResponse {
            var parameters = mapOf(
                SEARCHPHRASE to encodeUTF8(searchPhrase),
                "searchCategories" to false,
                PAGE to page.toString(),
                "categoryIds" to categoryIds,
                NUMBEROFRESULTS to numberOfResults.toString(),
                "mainCategoryId" to mainCategoryId,
                LANGUAGE to encodeUTF8(language)
            ).toApiQuery()

            // append the filter query when one is given
            parameters = if (filters.isNotEmpty()) "$parameters$filters" else parameters
            ensureTokenAuthentication()
            // filters is appended verbatim with no separator added, so a caller's filter string
            // must carry its own leading separator to form a separate parameter.
            val searchUrl = LITIUM_BASE_URL + LITIUM_SEARCH_PATH + "?" + parameters
            val url = URL(searchUrl)
            val productsInCategory = retrieveData(url)
            // The JSON object is serialized back to text for SearchResponse; after a failed
            // request this text is "{}".
            val stringBuffer = StringBuffer()
            stringBuffer.append(productsInCategory.toString())
            return SearchResponse(stringBuffer)
        }

        @Throws(IOException::class, JSONException::class)
        fun search(searchPhrase: String, language: String, page: Int, numberOfResults: Int, filters: String): SearchResponse {
            // An empty phrase becomes "*", which URLEncoder leaves unchanged.
            val searchTerm = if (searchPhrase.isEmpty()) "*" else searchPhrase
            var params = mapOf(
                LANGUAGE to encodeUTF8(language),
                SEARCHPHRASE to encodeUTF8(searchTerm),
                PAGE to page.toString(),
                NUMBEROFRESULTS to numberOfResults.toString()
            ).toApiQuery()
            ensureTokenAuthentication()
            var searchUrl = LITIUM_BASE_URL + LITIUM_SEARCH_PATH + "?" + params
            // As in searchForArticlesInCategories, filters is concatenated as is.
            if (filters.isNotEmpty()) {
                searchUrl += filters
            }
            val url = URL(searchUrl)
            val productsInCategory = retrieveData(url)
            val stringBuffer = StringBuffer()
            stringBuffer.append(productsInCategory.toString())
            return SearchResponse(stringBuffer)
        }

        /**
         * Fetches the categories below AllProductsCategory; unlike the search calls, it relies on
         * retrieveData alone to obtain the token.
         */
        fun fetchCategories(language: String): List<CategoryData> {
            // Send an rest get to LITIUM_CATEGORIES_PATH
            val url = URL(
                LITIUM_BASE_URL + LITIUM_CATEGORIES_PATH + "?categoryId=AllProductsCategory&" + LANGUAGE + "=" + encodeUTF8(
                    language
                )
            )
            val categoryJson = retrieveData(url)
            // If retrieveData failed, CategoryData receives an empty JSON object.
            val categories = CategoryData(categoryJson).categories
            // leave out the category holding all products
            return categories.filterNot { it.systemId.toString() == "1b26d0f8-57b0-418a-66cc-08d740cccbc8" }
        }

        fun getArticle(articleNumber: String, language: String): ProductData {
            // articleNumber is concatenated without encoding, while language is encoded.
            val url = LITIUM_BASE_URL + LITIUM_GET_ARTICLE + "?artno=" + articleNumber + "&" + LANGUAGE + "=" + encodeUTF8(language)
            val productJson = retrieveData(URL(url))
            return ProductData.fromJson(productJson)
        }

        /**
         * Form-style UTF-8 encoding; for example, "röd jacka" becomes "r%C3%B6d+jacka", with the
         * space turned into "+".
         */
        private fun encodeUTF8(to_encode: String): String {
            return URLEncoder.encode(to_encode, "UTF-8"
            )
        }

        @Throws(MalformedURLException::class, JSONException::class)
        fun getRecommendedProducts(): RecommendationData {
            // Uses a category page path whose id is the same literal that fetchCategories filters
            // out.
            val productJson = retrieveData(URL(LITIUM_BASE_URL + LITIUM_RECOMMENDATION_URL))
            return RecommendationData(productJson)
        }

        /**
         * fetches the product found at the given path below [LITIUM_BASE_URL]
         * @param uri path relative to the base url
         */
        @Throws(MalformedURLException::class)
        fun getProductsByUri(uri: String): ProductData {
            // uri is concatenated after a base URL that already ends in "/", so a leading "/" in
            // uri yields "//", which this method does not collapse.
            val product = retrieveData(URL(LITIUM_BASE_URL + uri))
            return ProductData.fromJson(product)
        }

        /**
         * Throws a plain Exception for an empty path or an empty body, beyond the declared
         * exception types.
         */
        @Throws(IOException::class, JSONException::class)
        fun fetchImageBytes(path: String): Bitmap {
            if (path.isEmpty()) {
                throw Exception("Unexpected empty image path")
            }

            // Joining the base URL and a path that starts with "/" produces "//", which is
            // collapsed before the request.
            val formattedPath = removeDuplicateBackslashes(LITIUM_BASE_URL + path)

            val bytes = retrieveBytes(URL(formattedPath))
            if (bytes.isNotEmpty()) {
                // Decodes the whole array, starting at offset 0.
                return BitmapFactory.decodeByteArray(bytes, 0, bytes.size)

            }
            throw Exception("Expected image byte array")
        }

        private fun removeDuplicateBackslashes(str: String): String {
            // The lookbehind keeps the "//" right after "https:"; in "https:" + "//h//img" the
            // first pair stays and the second becomes a single slash.
            val sequenceRegex = Regex("(?<!https:)//")
            return str.replace(sequenceRegex, "/")
        }

        /**
         * Catches every exception, logs it and returns an empty JSONObject, so callers that parse
         * the result see no error, only missing fields.
         */
        private fun retrieveData(url: URL): JSONObject {
            try {
                Log.d(TAG, "Full URL : $url")
                // The token refresh sits inside the try, so an auth failure also ends in the empty
                // object.
                ensureTokenAuthentication()
                val con = url.openConnection() as HttpsURLConnection
                con.addBearerToken(authBackBearer)
                // GET is the default request method, and reading inputStream performs the request.
                val input = con.inputStream
                val readContent = input.bufferedReader().use { it.readText() }
                input.close()
                return JSONObject(readContent)
            } catch (e: Exception) {
                Log.e(TAG, "Failed to retrieve data", e)
            }

            return JSONObject()
        }

        /**
         * Unlike retrieveData, failures here propagate to the caller; the whole body is read into
         * memory.
         */
        @Throws(IOException::class, JSONException::class)
        private fun retrieveBytes(url: URL): ByteArray {
            ensureTokenAuthentication()
            val con = url.openConnection() as HttpsURLConnection
            con.addBearerToken(authBackBearer)
            val input = con.inputStream
            return input.readBytes()
        }

        /**
         * Loads a category's articles and then downloads each article's image one after another on
         * the calling thread; one failing image throws out of the whole call, and the list is not
         * returned.
         */
        @Throws(IOException::class, JSONException::class)
        fun getArticlesByCategory(category: CategoryData, language: String): List<CategoryArticles> {
            ensureTokenAuthentication()
            val url = URL(
                LITIUM_BASE_URL + LITIUM_GET_ARTICLES_BY_CATEGORY_PATH + "?categoryId=" + category.id + "&" + LANGUAGE + "=" + encodeUTF8(language)
            )
            val articlesInCategory = retrieveData(url)
            val categoryArticlesList = CategoryArticles.parseJson(articlesInCategory)
            categoryArticlesList.forEach {
                val imageUrl = it.imageUrl
                // Articles with a null or empty imageUrl are skipped.
                if (!imageUrl.isNullOrEmpty()) it.image = fetchImageBytes(imageUrl)
            }
            return categoryArticlesList
        }

        /**
         * Array counterpart of retrieveData, except that exceptions propagate instead of being
         * replaced by an empty result.
         */
        @Throws(IOException::class, JSONException::class)
        private fun retrieveJsonArray(url: URL): JSONArray {
            Log.d(TAG, "Full URL = $url")
            ensureTokenAuthentication()
            val con = url.openConnection() as HttpsURLConnection
            con.addBearerToken(authBackBearer)
            val input = con.inputStream
            val readContent = input.bufferedReader().use { it.readText() }
            input.close()
            return JSONArray(readContent)
        }

        /**
         * A failure here propagates, because retrieveJsonArray does not catch.
         */
        @Throws(IOException::class, JSONException::class)
        fun getFilters(searchPhrase: String, categoryIds: String, language: String): FilterResponse {
            ensureTokenAuthentication()
            // searchPhrase is encoded and categoryIds appended directly after GET_FILTERS, which
            // ends in "searchphrase=".
            val categoryUrl = LITIUM_BASE_URL + GET_FILTERS + encodeUTF8(searchPhrase) + categoryIds + "&" + LANGUAGE + "=" + encodeUTF8(language)
            val url = URL(categoryUrl)
            val json = retrieveJsonArray(url)
            val stringBuffer = StringBuffer()
            stringBuffer.append(json.toString())
            return FilterResponse(stringBuffer)
        }

        /**
         * Must be set before any request is made
         */
        lateinit var context: Context

        /**
         * Recomputed on every read, so a change of the country setting applies to the next
         * request; reading it before context is assigned throws
         * UninitializedPropertyAccessException.
         */
        val LITIUM_BASE_URL: String
            get() {
                return "https://shop." + Settings.country(context) + ".example/"
            }

        /**
         * Built the same way as LITIUM_BASE_URL on every read, with a fixed path added.
         */
        val LITIUM_ALL_PRODUCTS_URL: String
            get() {
                return "https://shop." + Settings.country(context) + ".example/alla-produkter"
            }

        /**
         * The relative paths below are appended to LITIUM_BASE_URL, which already ends in "/", so
         * none of them starts with a slash.
         */
        private var LITIUM_AUTH_PATH = "Litium/Oauth/Token"

        private val LITIUM_SEND_MAIL_URL: String
            get() {
                return "https://shop." + Settings.country(context) + ".example/HeadlessApi/Mail/SendMail"
            }

        private var LITIUM_SEARCH_PATH = "HeadlessApi/Search"
        private var LITIUM_CATEGORIES_PATH = "HeadlessApi/GetCategories"
        private var LITIUM_GET_ARTICLES_BY_CATEGORY_PATH = "HeadlessApi/GetArticlesByCategory"
        private var LITIUM_GET_ARTICLE = "HeadlessApi/getArticle"
        private var LITIUM_RECOMMENDATION_URL = "HeadlessApi/CategoryPage/1b26d0f8-57b0-418a-66cc-08d740cccbc8"

        /**
         * Query parameter names; LANGUAGE is also concatenated by hand into several URLs.
         */
        private var LANGUAGE = "language"
        private var SEARCHPHRASE = "searchPhrase"
        private var PAGE = "page"
        private var NUMBEROFRESULTS = "numberOfResults"

        private var GRANT_TYPE = "grant_type"
        private var CLIENT_ID = "client_id"
        private var CLIENT_SECRET = "client_secret"
        private var CLIENT_CREDENTIALS = "client_credentials"

        private var ACCESS_TOKEN = "access_token"
        private var EXPIRES_IN = "expires_in"

        /**
         * Client id and secret sent in the token request.
         */
        private var MOBILEAPI = "YOUR_CLIENT_ID"
        private var PASSWORD = "YOUR_CLIENT_SECRET"

        private var MAIL_FROM = "MailFrom"
        private var MAIL_TO = "MailTo"
        private var SUBJECT = "Subject"
        private var BODY = "Body"
        private var IS_HTML = "IsHtml"

        private var LUNAKATALOGUE_MAIL = "no-reply@shop.example"

        /**
         * Ends in "searchphrase=", so getFilters appends the encoded phrase directly after it.
         */
        private var GET_FILTERS = "headlessapi/GetFilters?searchphrase="

        /**
         * Log tag used for every message written here.
         */
        private var TAG = "Litium"
    }
}
