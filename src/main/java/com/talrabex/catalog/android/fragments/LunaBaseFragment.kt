/*
 * Keeps a list of fragments used as a stack with index 0 as the top: pushes insert at the front,
 * and currentFragment and popCurrentFragment read from there.
 */
package com.talrabex.catalog.android.fragments

import android.util.Log

import androidx.fragment.app.Fragment

//#Fragment Management
open class LunaBaseFragment: Fragment() {
    val LOGTAG = "LunaBaseFragment"
    var fragmentStack:ArrayList<Fragment>

    fun setCurrentFragment(inFragment: Fragment) {
        fragmentStack.add(0,inFragment)
    }

    fun currentFragment():Fragment? {
        if(fragmentStack.size > 0) {
            return fragmentStack[0]
        }
        else {
            return null
        }
    }

    fun popCurrentFragment():Fragment? {
        try {
            // On an empty list this throws, and the catch logs it and returns null.
            val topFragment = fragmentStack[0]
            fragmentStack.removeAt(0)
            return topFragment
        }
        catch (e:Exception) {
            Log.e(LOGTAG, "Failed to pop fragment")
            return null
        }
    }

    fun clearCurrentFragments() {
        fragmentStack.clear()
    }

    init {
        fragmentStack = ArrayList<Fragment>()
    }
}
