/*
 * Hosts five tab fragments behind a bottom navigation bar, swapping them into one container and
 * keeping the bar's selection in step with the fragment back stack. Product, find-store and
 * store-detail screens open inside the child fragment manager of whichever tab is selected, with
 * argument bundles built from LocalStore data. onCreate wires navigation and the toolbar, and
 * onStart asks the stores and categories view models to load. The location permission and settings
 * flows store a "haveAsked" flag in shared preferences, and the cart badge is refreshed from
 * Storage on a background thread.
 */
package com.talrabex.catalog.android.activities

import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.app.AlertDialog
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.content.res.Resources
import android.location.Location
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.view.MenuItem
import android.view.View
import android.widget.ImageView

import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.ViewModelProviders

import com.google.android.material.badge.BadgeDrawable
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.talrabex.catalog.android.R
import com.talrabex.catalog.android.data.commerceconnector.ProductLocalStores.ResultGroups.ResultGroup.LocalStores.LocalStore
import com.talrabex.catalog.android.extensions.distanceToDestinationInText
import com.talrabex.catalog.android.extensions.toLocation
import com.talrabex.catalog.android.fragments.CartFragment
import com.talrabex.catalog.android.fragments.FindStoreFragment
import com.talrabex.catalog.android.fragments.LocalStoreDetailFragment
import com.talrabex.catalog.android.fragments.LunaBaseFragment
import com.talrabex.catalog.android.fragments.MoreFragment
import com.talrabex.catalog.android.fragments.ProductFragment
import com.talrabex.catalog.android.fragments.StoresFragment
import com.talrabex.catalog.android.fragments.categories.CategoriesFragment
import com.talrabex.catalog.android.fragments.search.SearchFragment
import com.talrabex.catalog.android.locationservice.LocationProvider
import com.talrabex.catalog.android.storage.Storage
import com.talrabex.catalog.android.viewmodels.CategoriesViewModel
import com.talrabex.catalog.android.viewmodels.StoresViewModel

import kotlin.concurrent.thread

class MainActivity : AppCompatActivity() {
    /**
     * Created in setupNavigation on the third menu item; updateBadge uses safe calls, so it does
     * nothing while this is still null.
     */
    var badge : BadgeDrawable? = null
    private val searchFragment by lazy { SearchFragment() }
    private val categoriesFragment by lazy { CategoriesFragment() }
    private val cartFragment by lazy { CartFragment() }
    /**
     * Taken from StoresFragment.instance rather than constructed here like the other tabs.
     */
    private val storesFragment by lazy { StoresFragment.instance }
    private val moreFragment by lazy { MoreFragment() }
    /**
     * The tab last passed to navigateTo; navigateTo compares against it to skip re-showing the
     * same tab, and onBackPressed pops its child stack.
     */
    private var currentFragment: LunaBaseFragment? = null
    private lateinit var bottomNavigation : BottomNavigationView
    lateinit var toolbar: Toolbar
    /**
     * Request code matched in onRequestPermissionsResult.
     */
    private val PERMISSION_ID = 1
    /**
     * Request code for the device location settings screen, matched in onActivityResult to record
     * that the user was asked.
     */
    private val ENABLE_POSITION = 911
    /**
     * Null until onCreate, which is why every edit below goes through safe calls.
     */
    private var sharedPreference: SharedPreferences? = null
    var TAG = "MainActivity"

    /**
     * Maps each menu id to its tab; true lets the bar mark the item selected, and false for an
     * unknown id leaves the selection unchanged. Setting selectedItemId in code also runs this
     * listener.
     */
    private val onNavigationItemSelectedListener = BottomNavigationView.OnNavigationItemSelectedListener { item ->
        when (item.itemId) {
            R.id.navigation_home -> {
                navigateTo(searchFragment)
                return@OnNavigationItemSelectedListener true
            }
            R.id.navigation_categories -> {
                navigateTo(categoriesFragment)
                return@OnNavigationItemSelectedListener true
            }
            R.id.navigation_cart -> {
                navigateTo(cartFragment)
                return@OnNavigationItemSelectedListener true
            }
            R.id.navigation_stores -> {
                navigateTo(storesFragment)
                return@OnNavigationItemSelectedListener true
            }
            R.id.navigation_more -> {
                navigateTo(moreFragment)
                return@OnNavigationItemSelectedListener true
            }
        }
        false
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // Must be assigned before setupNavigation, which reads bottomNavigation.menu and whose
        // back-stack listener sets its selection.
        bottomNavigation = findViewById<BottomNavigationView>(R.id.main_bottom_nav) ?: throw Exception("Failed to find bottom navigation view")
        setupNavigation()
        setupToolbar()
        // Preference file "askedForPosition" holds the boolean key "haveAsked" written by the
        // permission and settings callbacks.
        sharedPreference = getSharedPreferences("askedForPosition", MODE_PRIVATE)
        // Registered in onCreate, before later code reads LocationProvider.location or its
        // permission checks.
        LocationProvider.setProvider(this, this)

    }

    override fun onStart() {
        super.onStart()
        // onStart runs on every return to the foreground, so both loads repeat each time;
        // ViewModelProviders.of(this) returns the same instances for the activity's lifetime.
        ViewModelProviders.of(this).get(StoresViewModel::class.java).loadStores()
        ViewModelProviders.of(this).get(CategoriesViewModel::class.java).fetchCategories(this)
    }

    private fun setupToolbar() {
        toolbar = findViewById(R.id.main_toolbar)
        setSupportActionBar(toolbar)
        updateToolbar()
    }

    /**
     * With the logo, a custom view is inflated whose logo click returns to the search tab; without
     * it, the up button is enabled and its tap arrives in onOptionsItemSelected as
     * android.R.id.home.
     */
    fun updateToolbar(withLogo: Boolean = true) {
        supportActionBar?.apply {
            setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM)

            if (withLogo) {
                val v = layoutInflater.inflate(R.layout.actionbar_with_logo, null)
                setCustomView(v)
                v.findViewById<ImageView>(R.id.logoview).setOnClickListener { this@MainActivity.home() }
            } else {
                setDisplayHomeAsUpEnabled(true)
                setHomeButtonEnabled(true)
            }

        }
    }


    private fun setupNavigation() {
        findViewById<BottomNavigationView>(R.id.main_bottom_nav)?.apply {
            setOnNavigationItemSelectedListener(onNavigationItemSelectedListener)
            navigateTo(searchFragment)
            // Index 2 is the third menu item, which receives the cart count badge.
            var cartmenu = bottomNavigation.menu.getItem(2)
            badge = bottomNavigation.getOrCreateBadge(cartmenu.itemId)
            updateBadge()
            // Fires after each commit from navigateTo and reselects the tab matching the fragment
            // now in the container. navigateTo sets currentFragment before committing, so the
            // listener's call back into navigateTo returns early instead of replacing again. Any
            // other fragment type in the main container throws.
            supportFragmentManager.addOnBackStackChangedListener{
                supportFragmentManager.findFragmentById(R.id.main_fragment_container)?.let {
                    when (it) {
                        is SearchFragment -> setBottomNavSelection(R.id.navigation_home)
                        is CategoriesFragment ->  setBottomNavSelection(R.id.navigation_categories)
                        is CartFragment -> setBottomNavSelection(R.id.navigation_cart)
                        is StoresFragment -> setBottomNavSelection(R.id.navigation_stores)
                        is MoreFragment -> setBottomNavSelection(R.id.navigation_more)
                        else -> {throw IndexOutOfBoundsException()}
                    }
                }

            }
        } ?: throw Exception("Failed to find bottom navigation")
    }

    fun updateBadge(){
        // The cart count is read off the main thread and the badge is changed only inside
        // runOnUiThread; a count of 0 hides it, 3 shows "3".
        thread{
            val numberOfItems = Storage.getNumberOfItemsInCart(this)
            runOnUiThread{
                badge?.backgroundColor = ContextCompat.getColor(this, R.color.badgeColor)
                badge?.badgeTextColor = ContextCompat.getColor(this, R.color.white)
                badge?.setVisible(numberOfItems > 0)
                badge?.number = numberOfItems
            }

        }

    }

    private fun setBottomNavSelection(fragment: Int){
        bottomNavigation.selectedItemId = fragment
    }

    private fun navigateTo(fragment: LunaBaseFragment) {

        // Reference comparison works because each tab is a single lazily created instance.
        if (currentFragment == fragment) return

        currentFragment = fragment

        // Each tab switch adds a back-stack entry, which fires the listener set up in
        // setupNavigation.
        supportFragmentManager.beginTransaction().replace(R.id.main_fragment_container, fragment)
            .addToBackStack(null)
            .commit()

    }

    /**
     * Accepts only GONE and INVISIBLE; any other value, VISIBLE included, throws.
     */
    fun setToolbarVisibility(visibleMode: Int) {
        when (visibleMode) {
            View.GONE -> toolbar.visibility = visibleMode
            View.INVISIBLE -> toolbar.visibility = visibleMode
            else -> throw Exception("Unexpected visibility state")
        }
    }

    /**
     * Accepts only GONE and VISIBLE; any other value, INVISIBLE included, throws.
     */
    fun setBottomNavigationVisibility(visibleMode: Int) {
        when (visibleMode) {
            View.GONE -> bottomNavigation.visibility = visibleMode
            View.VISIBLE -> bottomNavigation.visibility = visibleMode
            else -> throw Exception("Unexpected visibility state")
        }
    }

    /**
     * Only the up button is handled, by routing it to onBackPressed; any other menu item throws.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> onBackPressed()
            else -> throw Exception("Menu item out of range")
        }

        return super.onOptionsItemSelected(item)
    }

    /**
     * With two or more entries on the current tab's child stack, one is popped and the fragment is
     * told through popCurrentFragment; with 0 or 1 entries, or no current tab, the activity
     * finishes. A child stack of 3 drops to 2, but a tab's first child screen is never popped and
     * the main container's tab history is not walked back.
     */
    override fun onBackPressed() {
        val currentFragment = currentFragment
        val currentChildFragmentManager = currentFragment?.childFragmentManager
        if (currentChildFragmentManager != null && currentChildFragmentManager.backStackEntryCount >= 2) {
            currentFragment.childFragmentManager.popBackStack()
            currentFragment.popCurrentFragment()
        } else {
            finish()
        }
    }

    fun home() = navigateTo(searchFragment)

    /**
     * Uses the selected tab's child manager, so nothing opens if no tab id matches. The bundle
     * keys are "name", "addressInfo", "direction" and Location's simple name for the distance
     * text, which may be null; the entry is tagged with LocalStore's simple name.
     */
    fun displayStoreDetail(container: Int, store: LocalStore) {
        currentChildFragmentManager?.let { fragmentManager ->

            val fragment = LocalStoreDetailFragment()

                val bundle = Bundle().apply {
                    putString("name", store.name)
                    putString("addressInfo", getAddressInfo(store))
                    putString(Location::class.java.simpleName, getDistanceInText(store))
                    putString("direction", getDestination(store))
                }
           fragment.arguments = bundle
            fragmentManager.beginTransaction()
                .replace(container, fragment)
                .addToBackStack(LocalStore::class.java.simpleName)
                .commit()
        }

    }

    /**
     * Uses only the first address and treats the literal string "null" as missing; street "Street
     * 1" and city "Town" give "Street 1+Town", a missing city gives "Street 1+", and no address
     * gives "".
     */
    private fun getDestination(store: LocalStore): String{
        var destination = ""
            store.addressInfo.takeIf { item -> !item.isNullOrEmpty() }?.let {
                val address = it.first()
                if (address.street != "null") {
                    destination += "${address.street}" + "+"
                }
                if (address.city != "null") {
                    destination += "${address.city}"
                }
            }
        return destination
    }

    /**
     * Measures from the device location to the first geoInfo position; it returns null when there
     * is no geoInfo, no LocationProvider.location, or no current value. The return inside the
     * inline let blocks leaves the whole function.
     */
    private fun getDistanceInText(store: LocalStore): String?{
        store.geoInfo.takeIf{ !it.isNullOrEmpty()}?.let {
            val destination = it.get(0).position()
                LocationProvider.location?.let { liveLocation ->
                liveLocation.value?.let { device ->
                    val loc = destination.toLocation()
                    return loc.distanceToDestinationInText(
                        device,
                        this
                    )
                }
            }
        }
        return null
    }

    /**
     * Reads only the first address and the first contact entry; any part missing or equal to
     * "null" is passed as an empty string into the five-argument detail string resource.
     */
    private fun getAddressInfo(store: LocalStore): String {
        var street = ""
        var postcode = ""
        var city = ""
        var phone = ""
        var website = ""
        store.addressInfo.takeIf { item -> !item.isNullOrEmpty() }?.let {
            val address = it.get(0)
            if (address.street != "null") {
                street = address.street
            }
            if (address.postcode != "null") {
                postcode = address.postcode
            }
            if (address.city != "null") {
                city = address.city
            }
        }

        store.contactInfo.takeIf { contact -> !contact.isNullOrEmpty() }?.let {
            val contactInfo = it.get(0)
            if (contactInfo.phone != "null") {
                phone = contactInfo.phone
            }
            if (contactInfo.website != "null") {
                website = contactInfo.website
            }
        }

        return getString(R.string.detail_store_information, street, postcode, city, phone, website)
    }

    /**
     * Maps the selected menu id to that tab's child manager, creating the lazy tab fragment on
     * first access; an unknown id gives null.
     */
    val currentChildFragmentManager: FragmentManager? get() {
        when(bottomNavigation.selectedItemId) {
            R.id.navigation_home -> return searchFragment.childFragmentManager
            R.id.navigation_categories -> return categoriesFragment.childFragmentManager
            R.id.navigation_stores -> return storesFragment.childFragmentManager
            R.id.navigation_cart -> return cartFragment.childFragmentManager
            R.id.navigation_more -> return moreFragment.childFragmentManager
        }

        return null
    }

    /**
     * The home tab swaps its entire content while the other tabs use swapFragment; on the stores
     * tab the call does nothing.
     */
    fun displayStoreByEan(ean: String){
        val localStoreFragment = FindStoreFragment.startWithEan(ean)
        when(bottomNavigation.selectedItemId) {
            R.id.navigation_home -> searchFragment.swapEntireFragment(localStoreFragment)
            R.id.navigation_categories -> categoriesFragment.swapFragment(localStoreFragment)
            R.id.navigation_stores -> return
            R.id.navigation_cart -> cartFragment.swapFragment(localStoreFragment)
            R.id.navigation_more -> moreFragment.swapFragment(localStoreFragment)
        }
    }

    /**
     * The product screen reads its article id from the "articleid" key, and the tab routing
     * matches displayStoreByEan, so nothing happens on the stores tab.
     */
    fun displayProduct(articleId: String) {
        val productFragment = ProductFragment()
        val bundle = Bundle().apply {
            putString("articleid", articleId)
        }
        productFragment.arguments = bundle

        when(bottomNavigation.selectedItemId) {
            R.id.navigation_home -> searchFragment.swapEntireFragment(productFragment)
            R.id.navigation_categories -> categoriesFragment.swapFragment(productFragment)
            R.id.navigation_stores -> return
            R.id.navigation_cart -> cartFragment.swapFragment(productFragment)
            R.id.navigation_more -> moreFragment.swapFragment(productFragment)
        }
    }

    /**
     * Any return from the location settings screen marks the user as asked, whatever resultCode
     * says; the app-info screen uses request code 0 and is not recorded.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == ENABLE_POSITION) {
            sharedPreference?.edit()?.apply {
                putBoolean("haveAsked", true)
                apply()
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Only grantResults[0], the coarse permission in requestPermissions' order, is checked. If
     * granted with location on, the flag is stored; if granted with location off, device settings
     * open and their return stores the flag; if denied or the results are empty, the flag is
     * stored; if granted while the enabled value is still null, nothing is stored.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        if (requestCode == PERMISSION_ID) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                val enabled = LocationProvider.isLocationEnabledOnDevice().value

                enabled?.let {
                    if (it) {
                        sharedPreference?.edit()?.apply {
                            putBoolean("haveAsked", true)
                            apply()
                        }
                    } else {
                        openDeviceSettings()
                    }
                }
            } else {
                sharedPreference?.edit()?.apply {
                    putBoolean("haveAsked", true)
                    apply()
                }
            }
        }

        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    /**
     * Shows a dialog whose OK button opens either this app's info page or the device location
     * settings, depending on level; any other level only closes the dialog.
     */
    fun openSetting(level: SettingsLevel, message: String) {
        val builder = AlertDialog.Builder(this)
        builder.setTitle(getString(R.string.can_not_see_pos))
        builder.setMessage(message)
        // The button label comes from the framework's OK string rather than an app resource.
        builder.setPositiveButton(Resources.getSystem().getString(android.R.string.ok)) { _, _ ->
            when (level) {
                SettingsLevel.App -> openAppInfo()
                SettingsLevel.Device -> openDeviceSettings()
                else -> {}
            }
        }
        val dialog = builder.create()
        dialog.show()
    }

    private fun openAppInfo() {
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
        val uri = Uri.fromParts("package", packageName, null)
        intent.data = uri
        startActivityForResult(intent, 0)
    }

    private fun openDeviceSettings() {
        startActivityForResult(Intent (Settings.ACTION_LOCATION_SOURCE_SETTINGS), ENABLE_POSITION)
    }

    /**
     * Asks for both location permissions only when LocationProvider.checkPermissions() reports
     * them missing; the answer arrives in onRequestPermissionsResult under PERMISSION_ID.
     */
    fun requestPermissions() {
        if (!LocationProvider.checkPermissions()) {
            ActivityCompat.requestPermissions(this, arrayOf(ACCESS_COARSE_LOCATION, ACCESS_FINE_LOCATION), PERMISSION_ID)
        }
    }
}
