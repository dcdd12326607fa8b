/*
 * Hosts the category screens inside a child container and switches between them. On view creation
 * it obtains a CategoriesViewModel scoped to this fragment and shows whichever child the base
 * class reports as current, falling back to the primary category list. Every switch goes through
 * swapFragment, which records the new child with the base class before committing a replace
 * transaction. The recorded children are cleared when this fragment is destroyed.
 */
package com.talrabex.catalog.android.fragments.categories

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentTransaction
import androidx.lifecycle.ViewModelProviders

import com.talrabex.catalog.android.R
import com.talrabex.catalog.android.fragments.LunaBaseFragment
import com.talrabex.catalog.android.viewmodels.CategoriesViewModel

/**
 * Categories main parent fragment
 */
class CategoriesFragment : LunaBaseFragment() {

    val TAG:String = "CategoriesFragment"

    /**
     * Assigned in onViewCreated, so reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var categoriesViewModel: CategoriesViewModel
        private set

    /**
     * Built on first access only, so one CategoriesFragment reuses a single primary list instance
     * across view recreations.
     */
    private val primaryCategoryFrag: PrimaryCategoryFragment by lazy {
        PrimaryCategoryFragment()
    }

    // inflation
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        return inflater.inflate(R.layout.fragment_categories, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        categoriesViewModel = ViewModelProviders.of(this)
            .get(CategoriesViewModel::class.java)
        // Restores the previously shown child after the view is rebuilt instead of always
        // returning to the primary list.
        swapFragment(currentFragment() ?: primaryCategoryFrag)
    }

    override fun onDestroy() {
        clearCurrentFragments()
        super.onDestroy()
    }

    fun swapFragment(fragment: Fragment) {
        // Skips the transaction when the child is already current, so the same child is not
        // stacked twice on the back stack.
        if (currentFragment() == fragment) return
        setCurrentFragment(fragment)
        // Each swap adds a back stack entry named after the child's class, so Back reverses the
        // swaps.
        childFragmentManager
            .beginTransaction()
            .replace(R.id.fragment_categories_fragment_container, fragment)
            .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
            .addToBackStack(fragment::class.java.simpleName)
            .commit()
    }
}
