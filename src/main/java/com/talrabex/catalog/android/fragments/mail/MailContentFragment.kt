/*
 * Collects an email address, sends the saved cart to it and passes the outcome to the parent
 * screen. Each edit of the address field re-runs the check, and the send button is enabled only
 * while the check passes. A tap hides the keyboard, starts the send on an IO coroutine and shows a
 * loading fragment. When the send ends, the result goes back through the lifecycle scope, which
 * removes the loader and asks the parent MailFragment to show MailSentFragment. The host activity
 * must be MainActivity, or onResume throws.
 */
package com.talrabex.catalog.android.fragments.mail

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentTransaction
import androidx.lifecycle.lifecycleScope
import com.talrabex.catalog.android.R
import com.talrabex.catalog.android.activities.MainActivity
import com.talrabex.catalog.android.extensions.afterTextChanged
import com.talrabex.catalog.android.extensions.hideKeyboard
import com.talrabex.catalog.android.extensions.isValidEmail
import com.talrabex.catalog.android.extensions.validate
import com.talrabex.catalog.android.fragments.LoadingFragment
import com.talrabex.catalog.android.servercom.Litium
import com.talrabex.catalog.android.storage.Storage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class MailContentFragment: Fragment() {

    val TAG = "MailContentFragment"
    /**
     * Set only while a send is in progress; hideLoadingBar treats null as nothing to remove.
     */
    private var loadingFragment: LoadingFragment? = null
    /**
     * Holds the last fragment given to swapFragment, so the same one is not committed twice in a
     * row.
     */
    private var currentFragment: Fragment? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_mail_content, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setupView()
    }

    /**
     * On every resume the shared toolbar loses its custom views and gets this screen's title.
     */
    override fun onResume() {
        super.onResume()

        (requireActivity() as MainActivity).toolbar.removeAllViews()
        (requireActivity() as MainActivity).updateToolbar(false)
        (requireActivity() as MainActivity).toolbar.title = getString(R.string.email_list)
    }

    private fun showLoadingBar() {
        loadingFragment = LoadingFragment()

        childFragmentManager.beginTransaction().replace(R.id.fragment_product_loading_container, loadingFragment!!).commit()
    }

    private fun hideLoadingBar() {
        loadingFragment?.let {
            childFragmentManager.beginTransaction()
                    .remove(it)
                    .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                    .commit()
            loadingFragment = null
        }
    }

    private fun setupView() {
        setSendButton()
        setEditText()
    }

    private fun setSendButton() {
        requireView().findViewById<AppCompatTextView>(R.id.sendButton).apply {
            // The button starts dimmed and disabled until the field holds a valid address.
            alpha = 0.5f
            isEnabled = false
            setOnClickListener { sendEmail() }
        }
    }

    private fun setEditText() {
        // The code treats a null result from validate as a valid address. Any other result is a
        // message that is shown under the field while the button is dimmed and disabled. Setting
        // the text to null clears an earlier message.
        requireView().findViewById<AppCompatEditText>(R.id.emailText).afterTextChanged { email ->
            val invalidText = requireView().findViewById<AppCompatEditText>(R.id.emailText).validate(getString(R.string.wrong_format)) { email.isValidEmail() }

            requireView().findViewById<AppCompatTextView>(R.id.invalidText).text = invalidText

            if (invalidText == null) {
                requireView().findViewById<AppCompatTextView>(R.id.sendButton).apply {
                    alpha = 1.0f
                    isEnabled = true
                }

            } else {
                requireView().findViewById<AppCompatTextView>(R.id.sendButton).apply {
                    alpha = 0.5f
                    isEnabled = false
                }
            }
        }
    }

    private fun sendEmail() {
        view?.hideKeyboard()
        // This only launches the coroutine. showLoadingBar sets loadingFragment before this click
        // handler returns, and the main-thread block in showResultFragment cannot run until then,
        // so that block finds the loader to remove.
        composeEmail()
        showLoadingBar()
    }

    private fun composeEmail() {
        var didSend = false

        // Runs off the main thread. Any exception from loading the cart, reading the field or
        // sending is logged and reported as a failed send instead of being thrown.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                var products = ""

                Storage.loadCart(requireContext()).forEach {
                    // Each item adds three lines: an item titled Lamp with article id A1 and url
                    // lamp adds Lamp, A1 and LITIUM_ALL_PRODUCTS_URL/lamp. An empty cart sends an
                    // empty body.
                    products += it.title + "\n" + it.articleId + "\n" + Litium.LITIUM_ALL_PRODUCTS_URL + "/" + it.articleUrl + "\n"
                }

                val mailAddress = requireView().findViewById<AppCompatEditText>(R.id.emailText).text.toString()

                Litium.sendEmail(mailAddress, getString(R.string.shopping_list_from_luna_catalogue), products)
                didSend = true
            } catch (exception: Exception) {
                Log.e(TAG, "Failed to send email", exception)
                didSend = false
            }
            showResultFragment(didSend)
        }
    }

    private fun showResultFragment(didSend: Boolean) {
        // Fragment transactions must run on the main thread, and only while this screen is
        // resumed: a result that comes while it is stopped waits until it resumes, and one that
        // comes after it is destroyed is dropped. The parent must be MailFragment, or the cast
        // throws.
        lifecycleScope.launchWhenResumed {
            hideLoadingBar()
            val mailSentFragment = MailSentFragment().apply {
                arguments = Bundle().apply { putBoolean("didSend", didSend) }
            }
            (parentFragment as MailFragment).swapFragment(mailSentFragment)
        }
    }

    fun swapFragment(fragment: Fragment) {
        // Fragment equality is by instance, so this skips only a repeat request for the very same
        // fragment.
        if (currentFragment == fragment) {
            return
        }
        currentFragment = fragment

        childFragmentManager.beginTransaction().replace(R.id.mail_content, fragment).setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE).addToBackStack(null).commit()
    }
}
