package com.talrabex.catalog.android.servercom

/**
 * One article as a list shows it: search results, search history, the cart and category lists.
 * id is what MainActivity.displayProduct opens; imageUrl is a path below Litium.LITIUM_BASE_URL.
 */
class Article {
    var id: String? = null
    var title: String? = null
    var brandname: String? = null
    var articleNumber: String? = null
    var imageUrl: String? = null
    var imageFilename: String? = null
    var articleUrl: String? = null
}
