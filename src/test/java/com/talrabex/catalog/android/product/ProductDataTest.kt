/*
 * Checks ProductData.fromJson and the types it fills, using JSON built by small helpers: product
 * wraps field groups, group wraps fields, and field wraps fieldValues. The tests cover filled
 * groups, groups absent from the JSON, siblingArticles present or missing, and the General and
 * TechnicalInformation helpers on both full and bare input.
 */
package com.talrabex.catalog.android.product

import com.talrabex.catalog.android.data.ProductData
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules the product screen rests on: how the shop's article JSON is read. */
@RunWith(RobolectricTestRunner::class)
class ProductDataTest {

    private fun field(id: String, vararg values: JSONObject) =
        JSONObject().put("id", id).put("fieldValues", JSONArray(values.toList()))

    private fun value(v: String) = JSONObject().put("value", v)

    private fun group(id: String, vararg fields: JSONObject) =
        JSONObject().put("id", id).put("fields", JSONArray(fields.toList()))

    private fun product(vararg groups: JSONObject) = JSONObject()
        .put("id", "100101").put("systemId", "0b7a6c3e-0000-4000-8000-000000000001")
        .put("fieldGroups", JSONArray(groups.toList()))

    @Test
    fun fromJsonFillsKnownGroupsSkipsUnknownAndKeepsMissingSiblingsNull() {
        val json = product(
            group("General", field("_name", value("BORRMASKIN")), field("ActiveTechFields", value("voltage, weight"))),
            group("Prices", field("price", value("499"))),
            group("Images", field("product_zoom_web_images", value("/a.png"), value("/b.png")), field("thumbs", value("/t.png"))),
            group("TechnicalInformation", field("voltage", JSONObject().put("value", "18 V").put("name", "Spänning")))
        )
        val p = ProductData.fromJson(json)
        assertEquals("100101", p.id)
        assertEquals("BORRMASKIN", p.general!!.values["_name"]!!["value"])
        // ActiveTechFields is split on commas without trimming, so the second name keeps its
        // leading space.
        assertEquals(listOf("voltage", " weight"), p.general!!.activeTechFields())
        // Only the zoom images are kept, in the server's order.
        assertEquals(listOf("/a.png", "/b.png"), p.images!!.names)
        // json() writes the names as a JSON array, with each slash escaped as "\/".
        assertEquals("[\"\\/a.png\",\"\\/b.png\"]", p.images!!.json())
        assertEquals("Spänning", p.technicalInformation!!.values["voltage"]!!["name"])
        assertNull(p.siblingArticles)

        // siblingArticles is read from the product's top level. With no field groups, general and
        // images stay null.
        val withSiblings = ProductData.fromJson(product().put("siblingArticles", JSONArray(listOf("100102", "100103"))))
        assertEquals(listOf("100102", "100103"), withSiblings.siblingArticles)
        assertNull(withSiblings.general)
        assertNull(withSiblings.images)
    }

    @Test
    fun generalFindsActiveFieldsLogoAndManuals() {
        val manuals = field("product_manual_sheet", JSONObject().put("name", "Bruksanvisning").put("value", "/m.pdf"))
        val full = ProductData.fromJson(product(group("General",
            field("supplierId", value("/storage/logos/a.png"), value("/storage/logos/b.png")), manuals))).general!!
        // Of two supplierId values, the first one is the logo.
        assertEquals("/storage/logos/a.png", full.getLogoUrl())
        assertEquals("/m.pdf", full.getPdfData()!!.getJSONObject(0).getString("value"))
        // No ActiveTechFields field gives an empty list, while below an empty value gives a list
        // holding one empty string.
        assertEquals(emptyList<String>(), full.activeTechFields())

        val bare = ProductData.fromJson(product(group("General", field("supplierId"), field("ActiveTechFields", value(""))))).general!!
        // A supplierId with no values gives no logo, and a General group without the manual field
        // gives null PDF data.
        assertNull(bare.getLogoUrl())
        assertNull(bare.getPdfData())
        assertEquals(listOf(""), bare.activeTechFields())
    }

    @Test
    fun technicalDataFallsBackToIdAndEmptyTexts() {
        val info = ProductData.TechnicalInformation(linkedMapOf(
            "ip" to mapOf("value" to "IP44", "name" to "Kapslingsklass", "culture" to "sv-SE"),
            "cable" to mapOf()
        ))
        // An entry with no values falls back to its key ("cable") for the value and to empty
        // strings for name and culture.
        assertEquals(
            listOf(
                ProductData.TechnicalData("ip", "IP44", "Kapslingsklass", "sv-SE"),
                ProductData.TechnicalData("cable", "cable", "", "")
            ),
            info.toTechnicalData()
        )
    }
}
