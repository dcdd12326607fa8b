/*
 * Supplies the two tabs of the store screen: position 0 shows stores on a map, position 1 as a
 * list, with tab titles read from string resources through the given Context.
 */
package com.talrabex.catalog.android.stores

import android.content.Context
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import com.talrabex.catalog.android.R
import com.talrabex.catalog.android.fragments.ListStoresFragment
import com.talrabex.catalog.android.fragments.MapStoresFragment

class TabPagerAdapter(
    val fm: FragmentManager, behaviour: Int,
    val ctxt: Context
) :
    FragmentPagerAdapter(fm, behaviour) {

    /**
     * Every position other than 0 falls through to the list fragment.
     */
    override fun getItem(position: Int): Fragment {
        if (position == 0) {
            return MapStoresFragment()
        }
        return ListStoresFragment()
    }

    override fun getPageTitle(position: Int): CharSequence {
        if (position == 0) {
            return ctxt.getString(R.string.map)
        }
        return ctxt.getString(R.string.list)
    }

    /**
     * Must match the two positions handled by getItem and getPageTitle.
     */
    override fun getCount(): Int {
        return 2
    }
}
