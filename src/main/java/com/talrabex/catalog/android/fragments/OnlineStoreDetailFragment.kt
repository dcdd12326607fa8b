/*
 * Shows one online shop passed in the arguments: its name, the first contact website, and a link
 * that opens the first offer's deep link. onViewCreated binds the three text views first and only
 * then fills them, because the fill writes to lateinit fields. The toolbar is set up for this
 * screen on resume and handed back to updateToolbar() on destroy.
 */
package com.talrabex.catalog.android.fragments

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.Fragment

import com.talrabex.catalog.android.R
import com.talrabex.catalog.android.activities.MainActivity
import com.talrabex.catalog.android.data.commerceconnector.ProductOnlineStores

class OnlineStoreDetailFragment : Fragment() {

  private lateinit var website: AppCompatTextView
  private lateinit var deeplink: AppCompatTextView
  /**
   * Stays null unless the first offer has a non-empty deep link. setDeepLinkText decides the
   * link's visibility from this field.
   */
  private var articleLink: String? = null
  private lateinit var name: AppCompatTextView

  override fun onCreateView(
    inflater: LayoutInflater, container: ViewGroup?,
    savedInstanceState: Bundle?
  ): View? {
    return inflater.inflate(R.layout.fragment_onlinestore_detail, container, false)
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)
    setupView()
    setupFromArguments()
  }

  override fun onResume() {
    super.onResume()
    (requireActivity() as MainActivity).toolbar.removeAllViews()
    (requireActivity() as MainActivity).updateToolbar(false)
    (requireActivity() as MainActivity).toolbar.title = getString(R.string.shop)
  }

  override fun onDestroy() {
    super.onDestroy()
    (activity as MainActivity?)?.let {
      it.toolbar.removeAllViews()
      it.updateToolbar()
    }
  }

  private fun setupFromArguments() {
    arguments?.let {
      (it.getSerializable(ProductOnlineStores.ResultGroup.OnlineShop::class.java.simpleName) as ProductOnlineStores.ResultGroup.OnlineShop?)?.run {
        this@OnlineStoreDetailFragment.name.text = this.name
        contactInfo?.let { info ->
          if (info.isNotEmpty()) info[0]?.website?.let { website ->
            if (website.isNotEmpty()) this@OnlineStoreDetailFragment.website.text = website
          }
        }
        // An empty OfferInfo means there is no article to link to
        if (this.offerInfo != ProductOnlineStores.ResultGroup.OnlineShop.OfferInfo(null)) {
          // A null offerInfo also differs from OfferInfo(null), so it reaches setDeepLinkText.
          // There the null offers leave articleLink null and the link is hidden.
          setDeepLinkText(this)
        } else {
          deeplink.visibility = View.GONE
        }
      }
    }
  }

  private fun setDeepLinkText(store: ProductOnlineStores.ResultGroup.OnlineShop) {

    // The label is set here, and hidden below when no usable deep link is found.
    deeplink.text = getString(R.string.open_article_at) + " " + store.name
    store.offerInfo?.offers
      ?.let {
          offer ->
        if (offer.isNotEmpty()) {
          // Only the first offer is used, and an empty string counts as no link.
          offer[0]?.deepLink?.let {
            if (it.isNotEmpty()) {
              articleLink = it
            }
          }
        }
      }
    // Without a link there is nothing to open, as with an empty OfferInfo.
    if (articleLink == null) deeplink.visibility = View.GONE

    deeplink.setOnClickListener(object: View.OnClickListener {
      override fun onClick(view: View?) {
        // articleLink is read at click time. The listener is attached even when the view is
        // hidden.
        val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse(articleLink))
        startActivity(browserIntent)
      }
    })
  }

  private fun setupView() {
    // The lookups go through the activity's view hierarchy rather than through the fragment's own
    // view.
    requireActivity().apply {
      name = findViewById(R.id.fragment_store_detail_name)
      website = findViewById(R.id.website)
      deeplink = findViewById(R.id.deeplink)
    }
  }

}
