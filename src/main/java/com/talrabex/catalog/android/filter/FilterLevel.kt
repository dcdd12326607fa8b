package com.talrabex.catalog.android.filter

/**
 * The filter level decides if FilterFragment is started within search results or article navigation.
 */
enum class FilterLevel {
    SearchArticlesFilter,
    AllSearchArticlesFilter,
    /**
     * Makes the apply button run a category search instead of a full search.
     */
    CategoryArticlesFilter
}
