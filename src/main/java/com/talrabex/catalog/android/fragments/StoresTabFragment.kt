/*
 * Hosts the stores pager and keeps the search placeholder in StoresViewModel in step with the
 * selected tab. The view model comes from the activity scope, so other fragments of the same
 * activity share its placeholderText and isStoresSelectionsLevel.
 */
package com.talrabex.catalog.android.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentPagerAdapter
import androidx.lifecycle.ViewModelProviders
import androidx.viewpager.widget.ViewPager

import com.google.android.material.tabs.TabLayout
import com.talrabex.catalog.android.R
import com.talrabex.catalog.android.stores.TabPagerAdapter
import com.talrabex.catalog.android.viewmodels.StoresViewModel

class StoresTabFragment : Fragment() {

  private lateinit var pagerAdapter: TabPagerAdapter
  private lateinit var viewPager: ViewPager
  private lateinit var viewModel: StoresViewModel

  override fun onCreateView(
    inflater: LayoutInflater, container: ViewGroup?,
    savedInstanceState: Bundle?
  ): View? {
    return inflater.inflate(R.layout.fragment_stores_tab, container, false)
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    // With BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT, only the page on screen is resumed. The other
    // pages stop at STARTED.
    pagerAdapter = TabPagerAdapter(childFragmentManager, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT, requireContext())
    viewPager = view.findViewById<ViewPager>(R.id.pager)!!
    viewPager.adapter = pagerAdapter

    // If no activity is attached, viewModel stays uninitialized and a later tab selection throws.
    activity?.let { viewModel = ViewModelProviders.of(it).get(StoresViewModel::class.java) }

    view.findViewById<TabLayout>(R.id.tab_layout).addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
        override fun onTabReselected(tab: TabLayout.Tab?) {}

        override fun onTabUnselected(tab: TabLayout.Tab?) {}

        override fun onTabSelected(tab: TabLayout.Tab?) {
          // A null tab returns early. Page 0 always asks for a city. Page 1 asks for a store when
          // isStoresSelectionsLevel is true, asks for a city when it is false, and changes nothing
          // when it is null. Other positions are ignored.
          when (tab?.position ?: return) {
            0 -> viewModel.placeholderText.value = requireContext().getString(R.string.enter_city)
            1 -> viewModel.isStoresSelectionsLevel.value?.let {
              if (it) viewModel.placeholderText.value = requireContext().getString(R.string.enter_store)
              else viewModel.placeholderText.value = requireContext().getString(R.string.enter_city)
            }
          }
        }
      })
  }

  // The map is the first page of the pager
  val isMapFragmentVisible: Boolean
    get() = viewPager.currentItem == 0
}
