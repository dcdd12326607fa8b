/*
 * Lets the user pick a country from a spinner and stores each pick through Settings right away.
 * The spinner is filled from Settings.countries and preselected from the stored country id before
 * its listener is attached. The toolbar is titled on resume and handed back to updateToolbar() on
 * destroy.
 */
package com.talrabex.catalog.android.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Spinner

import androidx.fragment.app.Fragment

import com.talrabex.catalog.android.R
import com.talrabex.catalog.android.activities.MainActivity
import com.talrabex.catalog.android.settings.Country
import com.talrabex.catalog.android.settings.Settings

class SettingsFragment : Fragment() {

  private val TAG = "SettingsFragment"

  public override fun onCreateView(
    inflater: LayoutInflater, container: ViewGroup?,
    savedInstanceState: Bundle?
  ): View? {
    return inflater.inflate(R.layout.fragment_settings, container, false)
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)

    loadCountries()
  }

  override fun onResume() {
    super.onResume()
    (requireActivity() as MainActivity).toolbar.removeAllViews()
    (requireActivity() as MainActivity).updateToolbar(false)
    (requireActivity() as MainActivity).toolbar.title = resources.getString(R.string.sortiment)
  }

  override fun onDestroy() {
    // requireActivity throws if the fragment is no longer attached when onDestroy runs.
    super.onDestroy()
    (requireActivity() as MainActivity).toolbar.removeAllViews()
    (requireActivity() as MainActivity).updateToolbar()
  }

  private fun loadCountries() {
    requireView().findViewById<Spinner>(R.id.settings_country).adapter = ArrayAdapter(requireContext(), R.layout.countrycell, Settings.countries(requireContext()))
    // The stored country id is used directly as a spinner position, so it must be an index into
    // the countries list.
    requireView().findViewById<Spinner>(R.id.settings_country).setSelection(Settings.getCountryId(requireContext()))
    requireView().findViewById<Spinner>(R.id.settings_country).onItemSelectedListener =
      object : AdapterView.OnItemSelectedListener {
        override fun onNothingSelected(parent: AdapterView<*>?) {
          Settings.clearCountry()
        }

        override fun onItemSelected(
          parent: AdapterView<*>?,
          view: View?,
          position: Int,
          id: Long
        ) {
          // The cast expects every list item to be a Country. The country's id, not the position,
          // is what gets stored.
          val country = parent?.getItemAtPosition(position) as Country
          Settings.setCountry(country.id, requireContext())
        }
      }
  }
}
