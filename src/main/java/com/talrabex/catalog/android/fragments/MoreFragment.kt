/*
 * Shows a container whose child fragment is tracked by the LunaBaseFragment stack. swapFragment
 * pushes a fragment and replaces the child container with a fade. After the view is recreated, the
 * top of the stack is shown again, or the lazily built default content if the stack is empty.
 */
package com.talrabex.catalog.android.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentTransaction

import com.talrabex.catalog.android.R

class MoreFragment : LunaBaseFragment() {
    private val moreFragmentContent:MoreFragmentContent by lazy {
        MoreFragmentContent()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_more, container, false)
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // On first creation the stack is empty, so the default content is pushed.
        swapFragment(currentFragment() ?: moreFragmentContent)
    }

    override fun onDestroy() {
        clearCurrentFragments()
        super.onDestroy()
    }

    fun swapFragment(fragment: Fragment) {
        // Comparing by reference with the top avoids pushing and replacing the same fragment
        // twice.
        if(currentFragment() == fragment) return
        setCurrentFragment(fragment)
        childFragmentManager.beginTransaction()
            .replace(R.id.fragment_more_fragment_container, fragment)
            .setTransitionStyle(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
            .addToBackStack(fragment.javaClass.simpleName)
            .commit()
    }
}
