/*
 * Shows one store's name, distance text and address from its arguments, and opens driving
 * directions to it in the Google Maps app. onViewCreated binds the views first and then fills them
 * from the arguments, keeping direction for the directions button. onResume sets the MainActivity
 * toolbar to the shop title and shows bottom navigation, and onDestroy clears the toolbar again.
 */
package com.talrabex.catalog.android.fragments

import android.content.ActivityNotFoundException
import android.content.Intent
import android.location.Location
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.Fragment

import com.talrabex.catalog.android.R
import com.talrabex.catalog.android.activities.MainActivity

class LocalStoreDetailFragment : Fragment() {

    private lateinit var name: AppCompatTextView
    private lateinit var distance: AppCompatTextView
    private lateinit var addressInformation: AppCompatTextView
    private lateinit var directionsButton: AppCompatButton
    /**
     * Null until the arguments supply one; while it is null, the directions button does nothing.
     */
    private var direction: String? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_store_detail, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupView()
        setupFromArguments()
    }

    override fun onResume() {
        super.onResume()
        activity?.let { activity ->
            with(activity as MainActivity) {
                toolbar.removeAllViews()
                // The toolbar is emptied before being rebuilt so that no earlier views remain in
                // it.
                updateToolbar(false)
                toolbar.title = getString(R.string.shop)
                setBottomNavigationVisibility(View.VISIBLE)
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        with(requireActivity() as MainActivity) {
            toolbar.removeAllViews()
            updateToolbar()
        }
    }

    private fun setupFromArguments() {
        arguments?.let {
            name.text = it.getString("name")
            // Keyed by the Location class's simple name; a missing entry leaves the text empty.
            distance.text = it.getString(Location::class.java.simpleName,"")
            addressInformation.text = it.getString("addressInfo")
            direction = it.getString("direction")
        }

    }

    private fun setupView() {
        // Views are looked up through the activity's view hierarchy, not through this fragment's
        // root view.
        with(requireActivity()) {
            name = findViewById(R.id.fragment_store_detail_name)
            distance = findViewById(R.id.fragment_store_detail_distance)
            addressInformation = findViewById(R.id.fragment_store_detail_address_information)
            directionsButton = findViewById(R.id.directions_button)
            directionsButton.setOnClickListener {
                direction?.let { direction -> openGoogleMaps(direction) }
            }
        }
    }

    private fun openGoogleMaps(destination:String) {

        try{
            // The URI is built from the directions base, the destination parameter name, the given
            // destination string and the driving mode, appended in that order with no encoding of
            // the destination.
            val uri = Uri.parse(googleMapsDirectionUri + this.destination + "$destination" + travelingModeDriving)
            val intent = Intent(Intent.ACTION_VIEW, uri)
            // Restricting the intent to the Maps package means a device without that app throws
            // ActivityNotFoundException instead of opening another handler.
            intent.setPackage(googleMapsPackage)
            startActivity(intent)

        } catch (exception: ActivityNotFoundException){
            // The failure is shown to the user and logged, and no other handler is tried.
            Toast.makeText(requireContext(), requireContext().getString(R.string.error_open_map), Toast.LENGTH_LONG)
                .show()
            Log.e(TAG, "Failed to open google maps", exception)
        }

    }

    private val googleMapsPackage = "com.google.android.apps.maps"
    private val googleMapsDirectionUri = "https://www.google.com/maps/dir/?api=1"
    private val destination = "&destination="
    private val travelingModeDriving = "&travelmode=driving"
    private val TAG = "LocalStoreDetail"
}
