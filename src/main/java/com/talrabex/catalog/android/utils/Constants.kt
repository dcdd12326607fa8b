package com.talrabex.catalog.android.utils

import java.util.UUID

const val URL_STRING = "url"

const val NAME = "name"

const val SUBCATEGORYTOOLBARTEXT = "subcategorytoolbartext"

const val KEYEAN = "producteannumber"

const val SUBCATEGORYIDKEY = "subcategoryid"

const val CATEGORYIDKEY = "categoryid"

/**
 * The literal string "null", as opposed to a null reference or an empty string.
 */
const val NULL_STRING = "null"

const val APPTAG = "luna.catalog.android"

/**
 * Availability codes are strings, and their values do not follow declaration order; "-1" means no
 * information.
 */
const val STATUS_AVAILABLE = "1"
const val STATUS_NOT_AVAILABLE = "0"
const val STATUS_ONLY_A_FEW_AVAILABLE = "2"
const val STATUS_CAN_BE_ORDERED = "3"
const val STATUS_NO_INFO = "-1"

const val MANY_ARTICLES = 100

const val BRAND = "brand"

const val CATEGORY_KEY = "category"

/**
 * Both start with "&", so they can only follow a query string that already has a first parameter.
 */
const val CATEGORY_IDS_KEY = "&categoryIds="

const val FILTER_KEY = "&filters="

/**
 * Used when scanning a barcode
 */
const val REQUEST_CODE_BARCODE = 1001

/**
 * When searching, then at least MIN_NUM_SEARCH_CHARS characters are needed
 * before a search will be performed.
 */
const val MIN_NUM_SEARCH_CHARS = 2

/**
 * These action codes must stay distinct from one another, and their numbers are not in declaration
 * order.
 */
const val SEARCH_FILTER = 2
const val CLEAR_FILTER = 1
const val CLOSE_SEARCH = 3
const val CATEGORY_SEARCH = 4
const val CLOSE_CATEGORY_SEARCH = 5

const val ADDRESS_INFO = "addressInfo"

const val CATEGORY_RECOMMENDATION_UUID = "1b26d0f8-57b0-418a-66cc-08d740cccbc8"

/**
 * U+002A ASTERISK
 * glyph HTML &#42; or &#x2A;
 */
const val ASTERISK = "*"

// Used for reading/writing bundles
const val DIRECTION = "direction"
const val ASKED_FOR_POSITION = "askedForPosition"
const val HAVE_ASKED = "haveAsked"

val UUID_EMPTY: UUID by lazy { UUID.fromString("00000000-0000-0000-0000-000000000000") }

const val LOCATIONREFRESHTIME: Long = 1
const val LOCATIONREFRESHDISTANCE = 1f
