/*
 * Hosts the cart screen as a container that shows one child fragment at a time, starting with the
 * cart content. swapFragment hands the new child to setCurrentFragment and replaces the child in
 * the container with a fade, adding each swap to the back stack. When the view is created, the
 * fragment from currentFragment is shown again if there is one, and onDestroy calls
 * clearCurrentFragments before the base cleanup.
 */
package com.talrabex.catalog.android.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentTransaction
import com.talrabex.catalog.android.R

class CartFragment : LunaBaseFragment() {

    private val cartFragmentContent: CartFragmentContent by lazy {
        CartFragmentContent()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_more, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Falls back to the lazily built cart content only when currentFragment returns null.
        swapFragment(currentFragment() ?: cartFragmentContent)
    }

    override fun onDestroy() {
        clearCurrentFragments()
        super.onDestroy()
    }

    fun swapFragment(fragment: Fragment) {
        // An instance that is already current is not replaced again, so it gets no second back
        // stack entry.
        if (currentFragment() != fragment) {
            setCurrentFragment(fragment)
            childFragmentManager
                    .beginTransaction()
                    .replace(R.id.fragment_more_fragment_container, fragment)
                    .setTransitionStyle(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                    .addToBackStack(fragment.javaClass.simpleName)
                    .commit()
        }
    }
}
