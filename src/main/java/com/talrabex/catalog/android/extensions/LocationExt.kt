/*
 * Formats the distance between two Locations as localized text with a unit, and converts a
 * Location back into a Maps LatLng. Each distance falls into one of three bands, and the unit
 * string is chosen as singular or plural from resources.
 */
package com.talrabex.catalog.android.extensions

import android.content.Context
import android.location.Location
import com.google.android.gms.maps.model.LatLng
import com.talrabex.catalog.android.R
import java.text.DecimalFormat

/**
 * distanceTo returns meters. Below 1000 the result is whole meters. From 1000 to below 10000 it
 * shows kilometers, e.g. 2345 gives "2.3". From 10000 on it divides by 10000, e.g. 25000 gives "2.5".
 */
fun Location.distanceToDestinationInText(destination: Location, context: Context): String {
    val metricMetersInKM: Int = 1000
    val metricDecameters: Int = 10000
    // distanceTo returns the distance in meters as a Float, and that value drives both the band
    // choice and the unit choice.
    val distanceFloat: Float = this.distanceTo(destination)

    var distanceText: String
    var unit: String
    var distanceForTextView: Float
    var pattern = "#"
    when (distanceFloat) {
        in 0f..<metricMetersInKM.toFloat() -> {
            // The plural form is used only above 1, so 0 and 1 both use the singular. The "#"
            // pattern rounds to whole meters, so 999.6 prints as "1000 meters".
            unit = if (distanceFloat > 1) {
                context.getString(R.string.meters)
            } else {
                context.getString(R.string.meter)
            }

            distanceForTextView = distanceFloat
            distanceText = DecimalFormat(pattern).format(distanceForTextView) + " " + unit
        }

        in metricMetersInKM.toFloat()..<metricDecameters.toFloat() -> {
            // Only exactly 1000 m uses the singular, printing "1 kilometer"; 1500 m prints "1.5
            // kilometers".
            unit = if ((distanceFloat / metricMetersInKM) > 1) {
                context.getString(R.string.kilometers)
            } else {
                context.getString(R.string.kilometer)
            }

            pattern = "#.#"
            distanceForTextView = distanceFloat / metricMetersInKM
            distanceText = DecimalFormat(pattern).format(distanceForTextView) + " " + unit
        }

        else -> {
//        10.000m ++
            unit = if ((distanceFloat / metricDecameters) > 1) {
                context.getString(R.string.metric_miles)
            } else {
                context.getString(R.string.metric_mile)
            }

            pattern = "#.#"
            distanceForTextView = distanceFloat / metricDecameters
            distanceText = DecimalFormat(pattern).format(distanceForTextView) + " " + unit
        }
    }

    return distanceText
}

/**
 * Copies only latitude and longitude; other Location data such as altitude is dropped.
 */
fun Location.toLatLng(): LatLng {
    return LatLng(this.latitude, this.longitude)
}
