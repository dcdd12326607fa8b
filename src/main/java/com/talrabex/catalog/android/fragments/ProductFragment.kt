/*
 * Shows one catalog product and a comparison table of its sibling articles. The loading bar goes
 * up with the view; onViewCreated then builds the adapters, binds the views and registers the
 * activeArticle observer before the article named in the arguments is requested. Each article
 * emission fills the text fields, images, active technical fields, PDF list, logo and button
 * handlers, then requests the siblings. The siblings observer turns their technical information
 * into a column-per-attribute grid and hides the loading bar. The host MainActivity's toolbar and
 * bottom navigation are changed on resume and restored on destroy and detach.
 */
package com.talrabex.catalog.android.fragments

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Toast

import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentTransaction
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2

import com.talrabex.catalog.android.R
import com.talrabex.catalog.android.activities.MainActivity
import com.talrabex.catalog.android.adapters.ActiveTechFieldAdapter
import com.talrabex.catalog.android.adapters.ArticleTechFieldData
import com.talrabex.catalog.android.adapters.ProductImageAdapter
import com.talrabex.catalog.android.adapters.ProductTechFieldAdapter
import com.talrabex.catalog.android.adapters.ProductTechFieldData
import com.talrabex.catalog.android.adapters.ProductTechFieldType
import com.talrabex.catalog.android.data.ProductData
import com.talrabex.catalog.android.pdfHandler.PdfActivity
import com.talrabex.catalog.android.pdfHandler.PdfAdapter
import com.talrabex.catalog.android.pdfHandler.PdfItemData
import com.talrabex.catalog.android.storage.FileCache
import com.talrabex.catalog.android.storage.Storage
import com.talrabex.catalog.android.storage.StoredArticle
import com.talrabex.catalog.android.utils.Logging
import com.talrabex.catalog.android.viewmodels.ProductViewModel

import java.util.Locale

import kotlin.concurrent.thread

class ProductFragment : Fragment() {
    /**
     * Filled from the article's "gtin" entry when it arrives and passed to the find-in-store
     * screen; it stays empty if the article has no such entry.
     */
    internal var ean: String = ""

    companion object {
        /**
         * Argument key for the article id that setupFromArguments hands to the view model.
         */
        const val KEY_ARTICLE_ID = "articleid"
        /**
         * KEY_NAME and KEY_VALUE are read from each technical information entry in
         * setupActiveTechRecycler.
         */
        const val KEY_NAME = "name"
        const val KEY_VALUE = "value"
    }

    private lateinit var imageCarousel: ViewPager2
    private lateinit var imageCarouselIndicator: LinearLayout
    private lateinit var pdfRecycler: RecyclerView
    /**
     * Non-null only while a loading fragment has been added; hideLoadingBar clears it.
     */
    private var loadingFragment: LoadingFragment? = null
    private var imageGalleryFragment: ImageGalleryFragment? = null


    /**
     * This adapter is built at construction; the technical-field and PDF adapters need
     * requireContext(), so they wait for onViewCreated.
     */
    private val activeTechFieldsAdapter = ActiveTechFieldAdapter()
    internal lateinit var productTechFieldsAdapter: ProductTechFieldAdapter

    private lateinit var pdfAdapter: PdfAdapter

    internal lateinit var scrollView: NestedScrollView
    internal lateinit var productTitle: AppCompatTextView
    internal lateinit var productNumber: AppCompatTextView
    internal lateinit var productEan: AppCompatTextView
    internal lateinit var productDescription: AppCompatTextView
    private lateinit var activeTechRecycler: RecyclerView
    internal lateinit var technicalInfoRecycler: RecyclerView
    internal lateinit var logo: ImageView

    private lateinit var imageAdapter: ProductImageAdapter

    val TAG = "ProductFragment"

    /**
     * Scoped to this fragment, so it is created on first use and kept across view recreation.
     */
    internal val viewModel: ProductViewModel by lazy {
        ViewModelProviders.of(this).get(ProductViewModel::class.java)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        val v = inflater.inflate(R.layout.fragment_product_detail, container, false)
        // The loading bar goes up as soon as the layout is inflated, before any data is requested.
        showLoadingBar()
        return v
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        productTechFieldsAdapter = ProductTechFieldAdapter(requireContext())
        pdfAdapter= PdfAdapter(requireContext())
        // Views must be bound and the activeArticle observer registered before the request below,
        // since the observer writes into those views.
        setupView()
        setupFromArguments()
        setupObservers()
    }

    override fun onResume() {
        super.onResume()
            // Toolbar and bottom navigation changes are skipped when the fragment has no host
            // activity.
            val hostActivity = activity
            if (hostActivity != null) {
                (hostActivity as MainActivity).run {
                    toolbar.removeAllViews()
                    updateToolbar(false)
                    toolbar.title = requireContext().getString(R.string.product)
                    setBottomNavigationVisibility(View.GONE)
                }
            }

    }

    override fun onDestroy() {
        super.onDestroy()
        (requireActivity() as MainActivity).run {
            toolbar.removeAllViews()
            // updateToolbar() without an argument is the counterpart of the updateToolbar(false)
            // call in onResume.
            updateToolbar()
        }
    }

    private fun setupFromArguments() {
        // Without an article id argument nothing is requested here.
        arguments?.getString(KEY_ARTICLE_ID)?.let {
            viewModel.getArticle(it, requireContext())
        }
    }

    override fun onDetach() {
        super.onDetach()
        (requireActivity() as MainActivity).setBottomNavigationVisibility(View.VISIBLE)
    }

    private fun setupObservers() {
        // refresh is used only as a signal: any non-null value makes the carousel reload the view
        // model's current image list.
        viewModel.refresh.observe(
            this,
            object: Observer<Int?> {
                override fun onChanged(value: Int?) {
                    value?.let {
                        val images = viewModel.images.value
                        //Check to see if images are null
                        images?.let { images ->
                            imageAdapter.update(images)
                            imageCarousel.visibility = View.VISIBLE
                            // The indicator is redrawn so its dot count follows the new image
                            // count, with the current page kept highlighted.
                            updateIndicator(imageCarousel.currentItem)
                        }

                    }
                }
            }
        )

        // Builds a table with one column for the article entries and one per distinct technical
        // attribute, each column holding a header cell and one cell per sibling.
        viewModel.siblings.observe(
            this,
            object: Observer<List<ProductData>> {
                override fun onChanged(value: List<ProductData>) {
                    //create list of related article technical info
                    if (value.isEmpty()) {
                        hideLoadingBar()
                        return
                    }
                    val fullTechInfoArray = arrayListOf<ProductData.TechnicalData>()
                    value.forEach {
                        it?.let {
                            //create (id, id, short_hand, info)
                            fullTechInfoArray.add(
                                ProductData.TechnicalData(
                                    it.id, it.id, getString(R.string.short_article_number), ""
                                )
                            );

                        }
                    }
                    //get list of tech info names
                    val allTechnicalInformationNames = arrayListOf<String>()
                    // Names are collected in sibling order; distinct() keeps the first occurrence,
                    // so column order follows where each name first appears.
                    value.forEach {
                        it.technicalInformation?.toTechnicalData()?.map { it.name }?.let { names ->
                            allTechnicalInformationNames.addAll(names)
                        }
                    }
                    //list of unique tech info names
                    val technicalInformationNames = allTechnicalInformationNames.distinct()

                    // create a map with default values in case the attribute was not included for the product
                    var technicalInformationMap = linkedMapOf<String, ArrayList<String>>()
                    technicalInformationNames.forEach {
                        technicalInformationMap[it] = arrayListOf<String>()
                    }
                    // Each sibling adds one entry to every list, an empty one where it has no
                    // technical information, so the lists stay aligned with the sibling order of
                    // the first column.
                    value.forEach {
                        //fills every column; names the product lacks get an empty value
                        it.technicalInformation?.let { techInfo ->
                            var techInfoNotChecked = technicalInformationNames
                            // Every name with a matching entry gets that entry's value and is
                            // dropped from techInfoNotChecked; the names left over get an empty
                            // cell below.
                            for (tiName in techInfoNotChecked.distinct()) {
                                for (techInfoObject in techInfo.toTechnicalData()) {
                                    if (techInfoObject.name.contentEquals(tiName)) {
                                        technicalInformationMap[tiName]?.add(techInfoObject.value)
                                        techInfoNotChecked = techInfoNotChecked.minus(tiName)
                                    }
                                }
                            }
                            techInfoNotChecked.forEach {
                                technicalInformationMap[it]?.add("")
                            }
                        } ?: technicalInformationMap.values.forEach { it.add("") }
                    }

                    // The map is empty when no sibling has any technical information.
                    if (technicalInformationMap.isEmpty()) {
                        hideLoadingBar()
                        return
                    }
                    // With horizontal orientation the span count is the number of rows, so cells
                    // fill each column top to bottom; every list has one value per sibling, so the
                    // span is siblings + 1 header row, e.g. 3 siblings give 4 rows.
                    technicalInfoRecycler.layoutManager = GridLayoutManager(
                        requireContext(),
                        technicalInformationMap.values.first().count() + 1,
                        RecyclerView.HORIZONTAL,
                        false
                    )

                    val tiRecyclerData = arrayListOf<ProductTechFieldData>()
                    // The first column's header is the name of the first article entry, so at
                    // least one sibling is needed here, which the empty check above ensures.
                    tiRecyclerData.add(
                        ProductTechFieldData(
                            fullTechInfoArray.first().name,
                            ProductTechFieldType.Header,
                            false,
                            null
                        )
                    )
                    tiRecyclerData.addAll(
                        fullTechInfoArray.map {
                            // Each article cell is clickable and opens that article's product
                            // screen through MainActivity, logging the visit.
                            ProductTechFieldData(
                                it.value,
                                ProductTechFieldType.Item,
                                true,
                                object: View.OnClickListener {
                                    override fun onClick(v: View) {
                                        (activity as MainActivity).displayProduct(it.value)
                                        Logging.event(Logging.VISIT_RELATED_ARTICLES, requireContext())
                                    }
                                }
                            )
                        }
                    )
                    // Example: siblings A (Color=red) and B (Size=10) give Color→[red, ""] and
                    // Size→["", 10], so the items run: article header, A, B, Color header, red,
                    // "", Size header, "", 10.
                    technicalInformationMap.forEach { (key, valueList) ->
                        tiRecyclerData.add(ProductTechFieldData(key, ProductTechFieldType.Header))
                        tiRecyclerData.addAll(
                            valueList.map {
                                ProductTechFieldData(it)
                            }
                        )
                    }
                    // The whole list is assigned at once, replacing any table from an earlier
                    // emission.
                    productTechFieldsAdapter.items = tiRecyclerData
                    technicalInfoRecycler.setHasFixedSize(true)
                    hideLoadingBar()
                }
            }
        )
    }

    /**
     * The dot row is rebuilt from scratch on each call, one dot per image; e.g. 3 images at
     * position 1 give outlined, filled, outlined.
     */
    private fun updateIndicator(position: Int) {
        imageCarouselIndicator.removeAllViews()

        for (i in 0 until imageAdapter.itemCount) {
            val imageView = ImageView(requireContext())
            val padding = resources.getDimensionPixelSize(R.dimen.indicator_padding) // Add padding

            imageView.setPadding(padding, padding/*paddingTop*/, padding/*paddingRight*/, padding/*paddingBottom*/)

            if (i == position) {
                imageView.setImageResource(R.drawable.filled_dot)
            } else {
                imageView.setImageResource(R.drawable.outlined_dot)
            }
            imageCarouselIndicator.addView(imageView)
        }
    }


    private fun setupView() {
        requireView().run {
            // Views are looked up in this fragment's own view: a sibling's product screen is
            // created while this one's views are still in the activity.
            scrollView = this.findViewById(R.id.product_scroll_view)
            productTitle = this.findViewById(R.id.fragment_product_title)
            productNumber = this.findViewById(R.id.fragment_product_number)
            productEan = this.findViewById(R.id.fragment_product_ean)
            productDescription = this.findViewById(R.id.fragment_product_description)
            activeTechRecycler = this.findViewById(R.id.fragment_product_active_tech_fields_recycler)
            technicalInfoRecycler = this.findViewById(R.id.fragment_product_technical_info_recycler)
            imageCarousel = this.findViewById(R.id.fragment_product_imagecarousel)
            logo = this.findViewById<ImageView>(R.id.logo_image_view)
            imageCarouselIndicator = this.findViewById(R.id.fragment_product_imagecarousel_indicator)
            // Tapping an image opens the full-screen gallery at the page currently shown.
            imageAdapter = ProductImageAdapter(requireContext(), object: View.OnClickListener {
                override fun onClick(view: View) {
                    showImageGallery(imageCarousel.currentItem);
                }
            })
            imageCarousel.adapter = imageAdapter
            // Swiping the carousel moves the filled dot to the selected page.
            imageCarousel.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
                override fun onPageSelected(position: Int) {
                    super.onPageSelected(position)
                    updateIndicator(position)
                }
            })
            pdfRecycler = this.findViewById(R.id.pdf_recycler)

            // Runs for every non-null article emission, so every field below is overwritten each
            // time a new article arrives.
            viewModel.activeArticle.observe(this@ProductFragment) { data -> data ?: return@observe
                // The EAN is read from general.values["gtin"]["value"]; when it is missing, the
                // EAN text and ean keep their previous contents.
                data.general?.values?.let { gtinObject ->
                    gtinObject["gtin"]?.let { gtin ->
                        val value = gtin["value"]
                        value?.let {
                            ean = value
                            productEan.text = requireContext().getString(R.string.gtin_ean, ean)

                        }
                    }

                }
                // Each newly shown article starts scrolled to the top.
                scrollView.scrollTo(0, 0)


                // The name is lowercased and then its first letter upper-cased, so "STEEL BOLT"
                // becomes "Steel bolt".
                productTitle.text =
                    data.general?.values?.get("_name")?.get("value")?.lowercase(Locale.getDefault())?.capitalize()

                productNumber.text = getString(R.string.article_kolon, data.id)

                productDescription.text = data.general?.values?.get("_description")?.get("value")

                // Images are replaced only when the article has image names; otherwise the
                // previous list stays in the view model.
                data.images?.names?.let { imageNames ->
                    viewModel.clearImages() // Clear current images
                    for (imageName in imageNames) {
                        viewModel.addImage(imageName, requireContext())
                    }
                }
                setupActiveTechRecycler(data)
                setupRelatedArticlesRecycler()
                // Each PDF entry's "name" is shown; its "value" is read only when the entry is
                // tapped and opened in PdfActivity.
                data.general?.getPdfData()?.let { pdfData ->
                    val pdfItems = mutableListOf<PdfItemData>()
                        (0 until pdfData.length()).forEachIndexed{ index: Int, _ ->
                            val element = pdfData.getJSONObject(index).getString("name")
                            pdfItems.add(PdfItemData(element, object: View.OnClickListener {
                                override fun onClick(view: View?) {
                                    val pdfObject = pdfData.getJSONObject(index)
                                    val url = pdfObject.getString("value")
                                    openPdf(url)
                                }
                            }))
                        }
                    setupPdfRecycler(pdfItems)
                }



                // Only logo paths starting with "/storage" are loaded through FileCache; any other
                // or empty path hides the logo.
                val logoUrl = data.general?.getLogoUrl()
                if (!logoUrl.isNullOrEmpty()) {
                    if (logoUrl.startsWith("/storage")) {
                        FileCache.loadImage(logoUrl, logo, requireContext())
                    } else {
                        logo.visibility = View.GONE
                    }

                } else {
                    logo.visibility = View.GONE
                }

                findViewById<AppCompatButton>(R.id.fragment_product_shopping_list_button)
                    .setOnClickListener {
                        // The cart work runs on a new thread, which is why the toast goes through
                        // showToast and runOnUiThread.
                        thread {
                            val images = data.images?.json()
                            val title = productTitle.text.toString()
                            val sku = data.id
                            // The item stores the article id both as the SKU and as the GTIN.
                            val gtin = data.id
                            val imageUrl = data.general?.values?.get("_url")?.get("value")
                            val item = StoredArticle(
                                0, title, "", sku, images, null, gtin, imageUrl
                            )
                            // An article already in the cart is not added again and no toast is
                            // shown.
                            if (!Storage.isStoredInCart(item, requireContext())) {
                                Storage.addToCart(item, requireContext())
                                showToast(R.string.item_added_to_cart)
                                (activity as MainActivity).updateBadge()
                            }
                            // The event is logged on every tap, whether or not the article was
                            // added.
                            Logging.event(Logging.ADD_TO_WISHLIST, requireContext())
                        }
                    }

                findViewById<AppCompatButton>(R.id.fragment_product_find_in_store_button)
                    .setOnClickListener {
                        (activity as MainActivity).displayStoreByEan(ean)
                        Logging.event(Logging.VISIT_FIND_STORE, requireContext())
                    }

                // Remove technical info views if there is no related articles
                if (data.siblingArticles.isNullOrEmpty()) {
                    // The title is hidden for both a null and an empty sibling list.
                    view?.findViewById<AppCompatTextView>(R.id.fragment_product_technical_info_title)?.visibility = View.GONE

                }

                // A null list hides the loading bar at once; an empty but non-null list is still
                // passed to getSiblings, and the siblings observer handles the result.
                val skuArray = data.siblingArticles
                if (skuArray == null) {
                    // With no siblings there is nothing to wait for before hiding the loading bar.
                    hideLoadingBar()
                } else {
                    viewModel.getSiblings(skuArray, requireContext())
                }
            }
        }
    }


    /**
     * Replaces whatever fills the gallery container, so opening it again swaps in a new gallery at
     * the new page.
     */
    private fun showImageGallery(startingPosition: Int) {
        // The gallery gets the page to open; it reads the images from this fragment's view model and
        // calls back here to close.
        imageGalleryFragment = ImageGalleryFragment().apply {
            arguments = Bundle().apply { putInt(ImageGalleryFragment.KEY_INDEX, startingPosition) }
        }
        childFragmentManager.beginTransaction()
            .replace(R.id.fragment_product_image_gallery_container, imageGalleryFragment!!)
            .commit()
    }


    /**
     * Does nothing when no gallery is open.
     */
    internal fun hideImageGallery() {
        imageGalleryFragment?.let {
            childFragmentManager.beginTransaction()
                .remove(it)
                .setTransitionStyle(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                .commit()
            imageGalleryFragment = null
        }
    }


    /**
     * Each call adds a new LoadingFragment, replacing any one already in the container.
     */
    private fun showLoadingBar() {
        loadingFragment = LoadingFragment()
        childFragmentManager.beginTransaction()
            .replace(R.id.fragment_product_loading_container, loadingFragment!!).commit()

    }

    internal fun hideLoadingBar() {
        loadingFragment?.let {
            childFragmentManager.beginTransaction()
                .remove(it)
                .setTransitionStyle(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                .commit()
            // Clearing the reference makes a second call a no-op, since the empty-sibling path,
            // the path with no technical information and the finished grid all call this.
            loadingFragment = null
        }
    }

    /**
     * Can be called from any thread, because the toast is built inside runOnUiThread; nothing is
     * shown once the fragment has no activity.
     */
    internal fun showToast(stringId: Int) {
        getActivity()?.let { activity ->
            activity.runOnUiThread {
                Toast.makeText(getActivity(), stringId, Toast.LENGTH_LONG).show()
            }
        }
    }


    /**
     * Clears the adapter before filling it, so each article shows only its own fields in a
     * two-column grid; an entry with key "x" and no name shows "Missing: x", and one with no value
     * shows "Missing value".
     */
    internal fun setupActiveTechRecycler(productData: ProductData) {
        activeTechFieldsAdapter.clearData()
        activeTechRecycler.layoutManager = GridLayoutManager(requireContext(), 2)
        activeTechRecycler.adapter = activeTechFieldsAdapter
        productData.technicalInformation?.let { techInfo ->
            techInfo.values.entries.forEach { entry ->
                val name = entry.value[KEY_NAME] ?: "Missing: " + entry.key
                val value = entry.value[KEY_VALUE] ?: "Missing value"
                activeTechFieldsAdapter.addData(
                    ArticleTechFieldData(
                        name,
                        value
                    )
                )
            }
        }
    }

    /**
     * Attaches the shared table adapter and adds a border divider decoration; a missing drawable
     * raises an exception instead of a grid drawn without borders.
     */
    internal fun setupRelatedArticlesRecycler() {
        technicalInfoRecycler.adapter = productTechFieldsAdapter
        val borderDecoration = DividerItemDecoration(requireContext(),
            DividerItemDecoration.HORIZONTAL
        ).apply {
            setDrawable(
                ContextCompat.getDrawable(
                    requireContext(),
                    R.drawable.border_tech_field_recycler
                ) ?: throw Exception("Failed to find border drawable")
            )
        }
        technicalInfoRecycler.addItemDecoration(borderDecoration)
    }

    /**
     * The adapter gets the new list on each call, replacing the PDFs of any earlier article.
     */
    internal fun setupPdfRecycler(pdfList: List<PdfItemData>) {
        pdfRecycler.adapter = pdfAdapter
        pdfRecycler.layoutManager = LinearLayoutManager(requireContext())
        pdfAdapter.setData(pdfList)
    }

    /**
     * The PDF location goes to PdfActivity as the "url" extra.
     */
    internal fun openPdf(url: String) {
        val intent = Intent(requireContext(), PdfActivity::class.java)
        intent.putExtra("url", url)
        startActivity(intent)
    }
}
