/*
 * Shows the saved cart articles in a list with a header row, an empty view, a count line and a
 * button for mailing the list. loadCart reads the cart from Storage on a background thread and
 * applies it to the adapter on the UI thread. refresh, the RefreshListener callback, reloads the
 * cart and asks MainActivity to update its badge. The mail button opens a two-choice dialog: one
 * swaps the parent CartFragment to a MailFragment, the other builds a plain-text list for a mail
 * app chooser. The code expects MainActivity as its activity and, for the first choice,
 * CartFragment as its parent.
 */
package com.talrabex.catalog.android.fragments

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.Fragment
import com.talrabex.catalog.android.R
import com.talrabex.catalog.android.activities.MainActivity
import com.talrabex.catalog.android.cart.CartAdapter
import com.talrabex.catalog.android.cart.RefreshListener
import com.talrabex.catalog.android.fragments.mail.MailFragment
import com.talrabex.catalog.android.storage.Storage
import com.talrabex.catalog.android.storage.StoredArticle
import com.talrabex.catalog.android.utils.Logging
import kotlin.concurrent.thread

class CartFragmentContent : Fragment(), RefreshListener {
    /**
     * Starts with an empty list and receives this fragment as its RefreshListener; loadCart later
     * sets its list.
     */
    private val contentAdapter: CartAdapter by lazy {
        CartAdapter(requireContext(), ArrayList(), this)
    }
    lateinit var emailButton: AppCompatTextView
    lateinit var header: AppCompatTextView

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_cart_content, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        emailButton = view.findViewById(R.id.email_button)
        header = view.findViewById(R.id.cart_header)
        // The button starts hidden and is shown only once loadCart finds a non-empty cart.
        setEmailButton(true)
        val listview = requireView().findViewById<ListView>(R.id.listview)
        listview.adapter = contentAdapter
        // The list's position counts the header row, which holds no article.
        listview.onItemClickListener = AdapterView.OnItemClickListener { parent, _, position, _ ->
            val clickedArticle = parent.getItemAtPosition(position) as? StoredArticle ?: return@OnItemClickListener
            (activity as MainActivity).displayProduct(clickedArticle.articleId!!)
        }
        val headerView = layoutInflater.inflate(R.layout.cart_list_header, listview, false)
        listview.addHeaderView(headerView)
        val emptyView = requireView().findViewById<RelativeLayout>(R.id.emptyView)
        // The ListView shows this layout instead of rows while the adapter has no items.
        listview.emptyView = emptyView
        loadCart()
        emailButton.setOnClickListener {
            displayOptionsDialog()
            Logging.event(Logging.MAIL_SHOPPING_LIST, requireContext())
        }
    }

    override fun onResume() {
        // Each time the screen returns, the toolbar is cleared and MainActivity rebuilds it.
        super.onResume()
        (requireActivity() as MainActivity).toolbar.removeAllViews()
        (requireActivity() as MainActivity).updateToolbar()
    }

    @SuppressLint("NotifyDataSetChanged")
    private fun loadCart() {
        // The progress bar is hidden again only inside the UI-thread block below.
        showProgressBar()
        thread {
            // Storage is read off the main thread; requireContext needs the fragment to still be
            // attached here.
            val cart = Storage.loadCart(requireContext())
            if (!Thread.currentThread().isInterrupted) {
                // Skipped when the fragment is no longer attached to an activity, or when its view
                // is gone by the time this runs.
                activity?.runOnUiThread {
                    if (view == null) return@runOnUiThread
                    contentAdapter.list = cart
                    // For example, 0 articles hide the header, 1 uses the singular string, and 3
                    // formats cart_articles with "3".
                    when {
                        cart.size == 0 -> {
                            header.visibility = View.GONE
                        }
                        cart.size == 1 -> {
                            header.text = getString(R.string.cart_article)
                        }
                        else -> {
                            header.text = getString(R.string.cart_articles, cart.size.toString())
                        }
                    }
                    contentAdapter.notifyDataSetChanged()
                    // An empty cart passes true and hides the button; two articles pass false and
                    // show it.
                    setEmailButton(cart.isEmpty())
                    hideProgressBar()
                }
            }
        }
    }

    /**
     * Passing true hides the button; false makes it visible.
     */
    private fun setEmailButton(empty: Boolean) {
        if (empty) {
            emailButton.visibility = View.GONE
        } else {
            emailButton.visibility = View.VISIBLE
        }
    }

    override fun refresh() {
        // Each call starts a new background load.
        loadCart()
        (activity as MainActivity).updateBadge()
    }

    private fun showProgressBar() {
        // Posted to the UI thread; nothing runs when the fragment has no activity.
        activity?.runOnUiThread { requireView().findViewById<ProgressBar>(R.id.progress_circular).visibility = View.VISIBLE }
    }

    internal fun hideProgressBar() {
        activity?.runOnUiThread { requireView().findViewById<ProgressBar>(R.id.progress_circular)?.visibility = View.GONE }
    }

    private fun displayOptionsDialog() {
        // The order matters: index 0 and 1 are the which values handled in the click handler
        // below.
        val items = arrayOf(
                getString(R.string.through_luna_catalogue),
                getString(R.string.through_existing_mail_app)
        )
        val builder: AlertDialog.Builder = AlertDialog.Builder(context)
        builder.setTitle(getString(R.string.how_to_mail))
        builder.setItems(items) { _, which ->
            when (which) {
                0 -> {
                    // Relies on this fragment being nested in CartFragment.
                    val cartFragment = parentFragment as CartFragment
                    cartFragment.swapFragment(MailFragment())
                }
                1 -> {
                    sendEmail()
                }
            }
        }
        val dialog: AlertDialog = builder.create()
        dialog.show()
    }

    private fun sendEmail() {
        thread {
            // Each article adds one line of id and title, for example "42 Lamp" followed by a
            // newline.
            var list = ""
            val cart = Storage.loadCart(requireContext())
            for (article in cart) {
                list += "${article.articleId} ${article.title}\n"
            }
            val intent = Intent(Intent.ACTION_SENDTO).apply {
                // A mailto URI with an empty recipient limits the chooser to mail apps, and the
                // user enters the address.
                data = Uri.fromParts("mailto", "", null)
                putExtra(Intent.EXTRA_SUBJECT, getString(R.string.cart))
                putExtra(Intent.EXTRA_TEXT, list)
            }
            startActivity(Intent.createChooser(intent, getString(R.string.send_email)))
        }
    }
}
