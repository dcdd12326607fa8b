/*
 * Shows two tabs for finding where to buy a product: physical stores and online stores. The
 * product number can come in through startWithEan. onViewCreated first copies that argument into
 * the view model's ean, then links the ViewPager and TabLayout to a lazily built adapter. onResume
 * sets up the MainActivity toolbar and hides the bottom navigation, and onDestroy restores the
 * toolbar and clears ean. Selecting the online tab logs an analytics event.
 */
package com.talrabex.catalog.android.fragments

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.google.firebase.analytics.FirebaseAnalytics
import com.talrabex.catalog.android.R
import com.talrabex.catalog.android.activities.MainActivity
import com.talrabex.catalog.android.extensions.logException
import com.talrabex.catalog.android.fragments.findstore.OnlineStoresFragment
import com.talrabex.catalog.android.fragments.findstore.PhysicalStoresFragment
import com.talrabex.catalog.android.utils.Logging
import com.talrabex.catalog.android.viewmodels.FindStoreViewModel

/** A simple [Fragment] subclass. */
class FindStoreFragment : Fragment() {
  private lateinit var fragmentViewPager: ViewPager
  /**
   * Built on first use in setupView, once the fragment is attached, since requireContext throws
   * before then. childFragmentManager makes the tab fragments children of this fragment.
   */
  private val pagerAdapter by lazy {
    FindStorePagerAdapter(childFragmentManager,
        requireContext())
  }

  /**
   * setContext and the exception observer run only on first access. The observer is tied to this
   * fragment's lifecycle, like the view model, so it goes when the screen is gone.
   */
  val viewModel: FindStoreViewModel by lazy {
    ViewModelProviders.of(this).get(FindStoreViewModel::class.java).apply {
      context = requireContext()
      onException.observe(this@FindStoreFragment, Observer {
        FirebaseAnalytics.getInstance(requireContext()).logException(it)
      })
    }
  }

  override fun onCreateView(
      inflater: LayoutInflater, container: ViewGroup?,
      savedInstanceState: Bundle?
  ): View? {
    return inflater.inflate(R.layout.fragment_find_store, container, false)
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)
    setupFromArguments()
    setupView()
  }

  override fun onResume() {
    super.onResume()
    activity?.apply {
      (this as MainActivity).apply {
        toolbar.removeAllViews()
        // onDestroy undoes these toolbar changes by calling updateToolbar with its default
        // argument.
        updateToolbar(false)
        toolbar.title = getString(R.string.find_store)
        setBottomNavigationVisibility(View.GONE)
      }
    }
  }

  override fun onDestroy() {
    super.onDestroy()
    (requireActivity() as MainActivity).apply {
      toolbar.removeAllViews()
      updateToolbar()
    }
    // Clears the product number that setupFromArguments stored.
    viewModel.ean.value = null
  }

  /**
   * Only a non-null string under the key sets ean, and otherwise ean keeps its current value. The
   * key must match the one written in startWithEan.
   */
  private fun setupFromArguments() {
    arguments?.getString("producteannumber")?.let {
      viewModel.ean.value = it
    }
  }

  private fun setupView() {
    val activity = requireActivity()
    // The lookup goes through the activity, not this fragment's view, so it returns the first view
    // with this id anywhere in the window.
    fragmentViewPager = activity.findViewById<ViewPager>(R.id.find_store_view_pager).apply {
      adapter = pagerAdapter
      addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
        override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

        }
        override fun onPageScrollStateChanged(state: Int) {

        }
        // getItem returns the stored instance from tabs, so this is a type check. Selecting
        // position 1, the online tab, logs PRESSED_BUY_ONLINE, and position 0 logs nothing.
        override fun onPageSelected(position: Int) {
          // Check for emitting event
          if (pagerAdapter.getItem(position) is OnlineStoresFragment) Logging.event(Logging.PRESSED_BUY_ONLINE, requireContext())
        }
      })
    }
    // The tab labels come from the adapter's getPageTitle.
    activity.findViewById<TabLayout>(R.id.find_store_tab_layout)
        .setupWithViewPager(fragmentViewPager)
  }

  /**
   * With BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT, only the visible tab's fragment reaches the
   * resumed state.
   */
  class FindStorePagerAdapter(fm: FragmentManager, val context: Context) : FragmentPagerAdapter(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
    /**
     * Both tab fragments are created once, when the adapter is constructed. getItem then hands
     * back these same instances on every call.
     */
    private val tabs = listOf(
        FindStoreTabData(PhysicalStoresFragment(), context.getString(R.string.stores)),
        FindStoreTabData(OnlineStoresFragment(), context.getString(R.string.buy_online)))

    override fun getItem(position: Int): Fragment {
      return tabs[position].fragment
    }

    override fun getCount(): Int {
      return tabs.size
    }

    override fun getPageTitle(position: Int): CharSequence {
      return tabs[position].tabTitle
    }

    data class FindStoreTabData(val fragment: Fragment, val tabTitle: String)
  }

  companion object {
    /**
     * Puts the product number in the arguments under the key that setupFromArguments reads.
     */
    fun startWithEan(ean: String): FindStoreFragment = FindStoreFragment().apply {
      val bundle = Bundle().apply {
        putString("producteannumber", ean)
      }
      arguments = bundle
    }
  }
}
