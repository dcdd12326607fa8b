/*
 * Hosts the mail flow's child screens in one container. It starts with the address form and shows
 * whatever fragment a child passes to swapFragment, adding each swap to the back stack.
 */
package com.talrabex.catalog.android.fragments.mail

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentTransaction
import com.talrabex.catalog.android.R

class MailFragment: Fragment() {

    private val mailContentFragment: MailContentFragment by lazy { MailContentFragment() }

    private var currentFragment: Fragment? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_mail, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // When the view is recreated, currentFragment is already set, so swapFragment returns
        // without committing a new transaction.
        swapFragment(currentFragment ?: mailContentFragment)
    }

    fun swapFragment(fragment: Fragment) {
        if (currentFragment == fragment) {
            return
        }
        currentFragment = fragment

        childFragmentManager.beginTransaction().replace(R.id.fragment_mail_container, fragment).setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE).addToBackStack(null).commit()
    }
}
