/*
 * Runs the catalog search screen: a text field with clear, filter and scan buttons above child
 * containers. One container swaps between a promotion view and search content; another holds
 * filter screens and product detail. Typing pushes the query into the activity-scoped
 * SearchViewModel, and its observer swaps in the search content once the query is non-empty. A
 * scanned barcode returns through onActivityResult, and the view model's articleItem then opens a
 * ProductFragment or shows a toast. Filter state lives in the activity-scoped FilterViewModel, and
 * setupHeader must run before setupObservers because the observers read fields that setupHeader
 * assigns.
 */
package com.talrabex.catalog.android.fragments.search

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.google.firebase.analytics.FirebaseAnalytics
import com.talrabex.catalog.android.R
import com.talrabex.catalog.android.activities.MainActivity
import com.talrabex.catalog.android.extensions.displayAlert
import com.talrabex.catalog.android.extensions.hideKeyboard
import com.talrabex.catalog.android.extensions.logItemClick
import com.talrabex.catalog.android.filter.CategoryFilterFragment
import com.talrabex.catalog.android.filter.FilterFragment
import com.talrabex.catalog.android.filter.FilterViewModel
import com.talrabex.catalog.android.fragments.LoadingFragment
import com.talrabex.catalog.android.fragments.LunaBaseFragment
import com.talrabex.catalog.android.fragments.ProductFragment
import com.talrabex.catalog.android.utils.Logging
import com.talrabex.catalog.android.utils.MIN_NUM_SEARCH_CHARS
import com.talrabex.catalog.android.utils.REQUEST_CODE_BARCODE
import kotlin.concurrent.thread

class SearchFragment : LunaBaseFragment() {

    /**
     * Public lateinit fields, assigned in setupHeader or on the first filter tap; reading
     * filterFragment before any filter tap throws.
     */
    lateinit var filterViewModel: FilterViewModel
    lateinit var firstFilterFragment: CategoryFilterFragment
    lateinit var filterFragment: FilterFragment
    private lateinit var searchClearButton: AppCompatImageButton
    private lateinit var searchField: EditText
    private lateinit var filterButton: AppCompatButton
    private lateinit var scanButton: AppCompatButton
    /**
     * Non-null exactly while a LoadingFragment is attached, so it doubles as the guard for
     * showProgressBar and hideProgressBar.
     */
    private var loadingFragment: Fragment? = null
    private lateinit var clearFilterContainer: ViewGroup
    private lateinit var clearFilterText: AppCompatTextView
    /**
     * Both children are created lazily once and reused, so the equality check in the swap methods
     * can recognise them as already current.
     */
    private val searchFragmentContent by lazy { SearchFragmentContent() }
    private val searchPromotionFragment by lazy { SearchPromotionFragment() }
    /**
     * Debounce flag for the scan button, set on the main thread and cleared from a background
     * thread three seconds later.
     */
    var scanClicked = false

    /**
     * Scoped to the activity, so every fragment of the same activity gets this same
     * SearchViewModel instance with its query and results.
     */
    private val viewModel by lazy {
        ViewModelProviders.of(requireActivity()).get(SearchViewModel::class.java)
    }

    /**
     * Shows the promotion child before any query exists; the header must be wired first because
     * setupObservers uses filterViewModel and the clear-filter views it assigns.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        swapFragmentContainer(searchPromotionFragment)
        val view = inflater.inflate(R.layout.fragment_search, container, false)
        val searchField = view.findViewById<EditText>(R.id.search_view)
        setupSearchListener(searchField)
        setupHeader(view)
        this.view?.let { hideKeyboard(it) }
        setupObservers()
        return view
    }

    /**
     * Restores the toolbar and bottom navigation, then recomputes button visibility from the
     * stored query, since the buttons start hidden in setupHeader.
     */
    override fun onResume() {
        super.onResume()
        (requireActivity() as MainActivity).toolbar.removeAllViews()
        (requireActivity() as MainActivity).updateToolbar()
        (requireActivity() as MainActivity).setBottomNavigationVisibility(View.VISIBLE)
        viewModel.searchQuery.value?.let { handleButtonsVisibility(it.count()) }
    }

    override fun onDestroy() {
        clearCurrentFragments()
        view?.findViewById<ConstraintLayout>(R.id.container)?.visibility = View.GONE
        super.onDestroy()
    }

    /**
     * Only barcode results are handled here; the lookup result arrives later through the
     * articleItem observer, not as a return value.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            REQUEST_CODE_BARCODE -> {
                if (Activity.RESULT_OK == resultCode && data != null) {
                    val barcode = data.getStringExtra(BarcodeScanningActivity.BARCODE)
                    barcode?.let {
                        viewModel.searchForScannedArticle(it, context ?: requireContext())
                    }
                }
            }
            else -> {
                super.onActivityResult(requestCode, resultCode, data)
            }
        }
    }

    /**
     * Looks up views and attaches click listeners; the buttons start hidden until
     * handleButtonsVisibility runs.
     */
    private fun setupHeader(v: View) {

        filterViewModel = ViewModelProviders.of(requireActivity()).get(FilterViewModel::class.java)
        clearFilterText = v.findViewById(R.id.search_clear_filter_text)
        clearFilterContainer = v.findViewById(R.id.search_clear_filter_container)

        // Clearing filters returns to the search content and sets useOldSearchResult so the view
        // model can reuse its previous results.
        v.findViewById<AppCompatImageButton>(R.id.search_clear_filter_button).setOnClickListener {
            filterViewModel.removeAllFilters()
            swapFragmentContainer(searchFragmentContent)
            viewModel.useOldSearchResult.value = true
            val bundle = Bundle()
            bundle.putString("path", "searchClearFilter")
            FirebaseAnalytics.getInstance(requireContext()).logItemClick(bundle)
        }

        searchField = v.findViewById(R.id.search_view)
        searchField.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                Logging.event(Logging.SEARCH_PRODUCT, requireContext())
            }
        }

        searchClearButton = v.findViewById(R.id.search_clear_button)
        searchClearButton.visibility = View.GONE
        // Setting the text to empty also fires afterTextChanged, which writes the empty query
        // again and hides this button.
        searchClearButton.setOnClickListener {
            viewModel.searchQuery.value = ""
            searchField.setText("")
        }

        filterButton = v.findViewById(R.id.filter)
        filterButton.visibility = View.GONE
        firstFilterFragment = CategoryFilterFragment.instance
        // Does nothing while the query is null. If no filters are loaded yet, it fetches them for
        // the query and then opens the category filter. Otherwise it opens FilterFragment
        // directly. Every path hides the progress bar it showed.
        filterButton.setOnClickListener {
            view?.let { hideKeyboard(it) }
            viewModel.searchQuery.value?.let { query ->
                showProgressBar()

                if (filterViewModel.filters.value.isNullOrEmpty()) {
                    filterViewModel.getFilters(query, "",
                            context = requireContext(),
                            onError = {
                                displayAlert(getString(R.string.error), getString(R.string.no_filter_match))

                                hideProgressBar()
                            }, onSuccess = {
                        firstFilterFragment.searchPhrase = query
                        swapEntireFragment(firstFilterFragment)
                        hideProgressBar()
                    })
                } else {
                    filterFragment = FilterFragment.instance
                    swapEntireFragment(filterFragment)
                    hideProgressBar()
                }

            }
        }

        scanButton = v.findViewById(R.id.scan)
        // Switches to the search content before launching the scanner, so a returned result has
        // its content view in place; taps within three seconds are ignored.
        scanButton.setOnClickListener {
            if (!scanClicked) {
                scanClicked = true

                swapFragmentContainer(searchFragmentContent)
                val barcodeIntent = Intent(requireActivity(), BarcodeScanningActivity::class.java)
                // The scanned barcode comes back through onActivityResult under REQUEST_CODE_BARCODE.
                startActivityForResult(barcodeIntent, REQUEST_CODE_BARCODE)
                val bundle = Bundle()
                bundle.putString("path", "searchScan")
                FirebaseAnalytics.getInstance(requireContext()).logItemClick(bundle)

                // Re-enable the scan button after a short delay to ignore repeated taps
                thread {
                    Thread.sleep(3000)
                    scanClicked = false
                }
            }
        }
    }

    /**
     * Replaces the lower content container unless the fragment is already current, and records the
     * change on the back stack under the class name.
     */
    fun swapFragmentContainer(fragment: Fragment) {
        val isCurrent = currentFragment() == fragment
        if (!isCurrent) {
            setCurrentFragment(fragment)
            childFragmentManager.beginTransaction()
                    .replace(R.id.fragment_search_fragment_container, fragment)
                    .addToBackStack(fragment.javaClass.simpleName).commit()
        }
    }

    /**
     * Same as swapFragmentContainer but targets the product container used for filter screens and
     * product detail.
     */
    fun swapEntireFragment(fragment: Fragment) {
        val isCurrent = currentFragment() == fragment
        if (!isCurrent) {
            setCurrentFragment(fragment)
            childFragmentManager.beginTransaction()
                    .replace(R.id.fragment_search_product_container, fragment)
                    .addToBackStack(fragment.javaClass.simpleName).commit()
        }
    }

    private fun setupSearchListener(searchField: EditText) {
        searchField.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                swapFragmentContainer(searchFragmentContent)
            }
        }
        // Only the IME search action sets fullSearch; returning true consumes it so the keyboard
        // does not handle it as well.
        searchField.setOnEditorActionListener { _, actionId, _ ->
            return@setOnEditorActionListener when (actionId) {
                EditorInfo.IME_ACTION_SEARCH -> {
                    viewModel.fullSearch.value = true
                    true
                }
                else -> false
            }
        }
        searchField.addTextChangedListener(object : TextWatcher {
            // Every edit resets fullSearch to false, so a full search is requested only by the
            // search action and dropped as soon as the text changes again.
            override fun afterTextChanged(s: Editable?) {
                s?.let { handleButtonsVisibility(it.count()) }
                viewModel.fullSearch.value = false
                viewModel.searchQuery.value = s.toString()
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                // nufin' to do
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // nufin' to do
            }

        })
    }

    /**
     * Picks buttons by length: 0 characters shows only scan; from 1 up to MIN_NUM_SEARCH_CHARS
     * minus one shows only clear; MIN_NUM_SEARCH_CHARS or more shows filter and clear.
     */
    private fun handleButtonsVisibility(amount: Int) {
        if (amount >= MIN_NUM_SEARCH_CHARS) {
            filterButton.visibility = View.VISIBLE
            searchClearButton.visibility = View.VISIBLE
            scanButton.visibility = View.GONE
        } else if (amount > 0) {
            searchClearButton.visibility = View.VISIBLE
            filterButton.visibility = View.GONE
            scanButton.visibility = View.GONE
        } else {
            scanButton.visibility = View.VISIBLE
            filterButton.visibility = View.GONE
            searchClearButton.visibility = View.GONE
        }
    }

    /**
     * An empty id is logged and ignored. Each call builds a new ProductFragment, so the
     * current-fragment check never skips it.
     */
    private fun showProduct(articleId: String) {
        if (articleId.isEmpty()) {
            Log.e("luna.catalog.android", "Attempt to show product with empty article id")
            return
        }
        val productFragment = ProductFragment()
        val productFragmentBundle = Bundle()
        productFragmentBundle.putString("articleid", articleId)
        productFragment.arguments = productFragmentBundle
        swapEntireFragment(productFragment)
    }

    /**
     * Pops the parent's child back stack when this fragment sits inside another SearchFragment;
     * any failure, such as no parent or a different parent type, is swallowed.
     */
    override fun onDetach() {
        try {
            (parentFragment as SearchFragment).childFragmentManager.popBackStack()
        } catch (e: Exception) {
            // DO NOTHING
        }
        super.onDetach()
    }

    private fun setupObservers() {
        // Observers use viewLifecycleOwner so they stop when the view is destroyed. They rely on
        // clearFilterContainer and clearFilterText already being assigned.
        filterViewModel.selectedFilters.observe(viewLifecycleOwner, Observer { selectedFilters ->
            selectedFilters?.let {
                clearFilterContainer.visibility = if (it.isEmpty()) View.GONE else View.VISIBLE
                clearFilterText.text = filterViewModel.appliedFilterNames()
            }
        })

        viewModel.searchQuery.observe(viewLifecycleOwner, Observer<String> { query ->
            if (currentFragment() !is SearchFragmentContent && query.isNotEmpty()) {
                swapFragmentContainer(searchFragmentContent)
            }
        })

        viewModel.articleItem.observe(viewLifecycleOwner, Observer {
            // A result with a null articleNumber passes an empty string, so showProduct only logs.
            // A null result shows the not-found toast instead.
            it?.let {
                showProduct(it.articleNumber ?: "")
            } ?: run {
                Toast.makeText(requireContext(), getString(R.string.scanned_item_not_found), Toast.LENGTH_LONG).show()
            }
        })
    }

    /**
     * Idempotent: a second call while loading is already shown returns early instead of adding
     * another LoadingFragment.
     */
    fun showProgressBar() {
        loadingFragment?.let {
            return
        }
        loadingFragment = LoadingFragment()
        childFragmentManager.beginTransaction().replace(R.id.loading_container, loadingFragment!!).commit()
    }

    /**
     * No-op when nothing is showing; clearing the field lets showProgressBar add a new
     * LoadingFragment later.
     */
    fun hideProgressBar() {
        loadingFragment?.let {
            childFragmentManager.beginTransaction().remove(it).commit()
            loadingFragment = null
        }
    }
}
