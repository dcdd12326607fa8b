/*
 * Builds the four-entry list of the More screen and sends a tap on each entry to its action.
 * initView fills a MoreAdapter with a label, a constant id and the shared clickedListener for each
 * entry, and the listener picks a method by the clicked view's id. One entry shows a dialog that
 * leads to the system settings app. One swaps the parent MoreFragment to SettingsFragment. Two
 * open a web page chosen by the stored language. The host must be MainActivity and, for the
 * settings entry, the parent must be a MoreFragment, because both are reached through unchecked
 * casts.
 */
package com.talrabex.catalog.android.fragments

import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.talrabex.catalog.android.R
import com.talrabex.catalog.android.activities.MainActivity
import com.talrabex.catalog.android.more.MoreAdapter
import com.talrabex.catalog.android.settings.Settings

import java.util.ArrayList

class MoreFragmentContent : Fragment() {
  private val TAG = "MoreFragment"
  /**
   * Entry ids. They only need to differ from each other, because clickedListener compares view.id
   * against these constants.
   */
  private val LANGUAGE = 1
  private val SORTIMENT = 2
  private val CONTACT_US = 3
  private val ABOUT_LUNA = 4

  var items: List<String> = ArrayList()
  override fun onCreateView(
    inflater: LayoutInflater, container: ViewGroup?,
    savedInstanceState: Bundle?
  ): View? {
    return inflater.inflate(R.layout.fragment_more_content, container, false)
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)
    initView()
  }

  /**
   * Each resume clears the toolbar's child views before calling updateToolbar, so updateToolbar
   * starts from an empty toolbar. The casts throw if the host is not MainActivity.
   */
  override fun onResume() {
    super.onResume()
    (requireActivity() as MainActivity).toolbar.removeAllViews()
    (requireActivity() as MainActivity).updateToolbar()
  }

  private fun initView() {
    val view: RecyclerView = requireView().findViewById(R.id.more_list)
    val adapter = MoreAdapter()
    view.layoutManager = LinearLayoutManager(context)
    view.adapter = adapter

    val language = getString(R.string.language)
    val sortiment = getString(R.string.sortiment)
    val aboutLuna: String = getString(R.string.about_luna)
    val contactUs: String = getString(R.string.contact_us)

    // The item ids are used by clickedListener to tell the entries apart
    adapter.add(language, LANGUAGE, clickedListener)
    adapter.add(sortiment, SORTIMENT, clickedListener)
    adapter.add(aboutLuna, ABOUT_LUNA, clickedListener)
    adapter.add(contactUs, CONTACT_US, clickedListener)
  }

  val clickedListener = object : View.OnClickListener {
    override fun onClick(view: View) {
      val id = view.id
      when (id) {
        LANGUAGE -> {
          openSystemSettings()
        }
        SORTIMENT -> {
          openSettings()
        }
        ABOUT_LUNA -> {
          openAboutLuna()
        }
        CONTACT_US -> {
          openContactUs()
        }
        else -> {
          // Any id other than the four constants only logs an error. This includes a view with no
          // id set.
          Log.e(TAG, "Unknown More item clicked!")
        }
      }
    }
  }

  private fun openSystemSettings() {
    displayDialog()
  }

  /**
   * Throws if this fragment has no parent, or if the parent is not a MoreFragment.
   */
  private fun openSettings() {
    (parentFragment as MoreFragment).swapFragment(SettingsFragment())
  }

  private fun openAboutLuna() {
    // Only the exact string "sv-SE" selects the first address. Any other value, including a
    // different tag, falls through to the second. openContactUs follows the same rule.
    if (Settings.language(requireContext()) == "sv-SE")
      openWebPage("https://company-se.example/om-oss/")
    else
      openWebPage("https://company-no.example/om-oss/")
  }

  private fun openContactUs() {
    if (Settings.language(requireContext()) == "sv-SE")
      openWebPage("https://company-se.example/media-och-kontakt/")
    else
      openWebPage("https://company-no.example/media-og-kontakt/")
  }

  private fun openWebPage(url: String) {
    // If no installed app handles ACTION_VIEW for the URI, startActivity throws
    // ActivityNotFoundException. The catch turns that into a long toast instead of a crash.
    try {
      val uri: Uri = Uri.parse(url)
      startActivity(Intent(Intent.ACTION_VIEW, uri))
    } catch (ignored: ActivityNotFoundException) {
      Toast.makeText(requireContext(), "No application can handle this request." + " Please install a web browser or check your URL.", Toast.LENGTH_LONG).show()
      ignored.printStackTrace()
    }
  }

  private fun displayDialog() {
    AlertDialog.Builder(context)
      .setTitle(getString(R.string.open_settings_app))
      .setMessage(getString(R.string.change_language_in_settings))
      .setPositiveButton(
        R.string.ok,
        object : DialogInterface.OnClickListener {
          override fun onClick(dialog: DialogInterface?, which: Int) {
            // The settings screen is started with request code 0. The dialog has no negative
            // button, so dismissing it with back does nothing.
            startActivityForResult(Intent(android.provider.Settings.ACTION_SETTINGS), 0)
          }
        })
      .create().show()
  }
}
