/*
 * Shows the result of a send and offers a way back to the cart through the parent MailFragment,
 * whose type the cast in goBack requires.
 */
package com.talrabex.catalog.android.fragments.mail

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.Fragment
import com.talrabex.catalog.android.R
import com.talrabex.catalog.android.fragments.CartFragment

/**
 * didSend, handed on in the arguments, selects between the success and failure screens.
 */
class MailSentFragment: Fragment() {

    /**
     * Read on first use. requireArguments throws if no arguments were set, and a missing key reads
     * as false, which gives the failure screen.
     */
    private val didSend by lazy { requireArguments().getBoolean("didSend") }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_mail_sent, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setupView()
    }

    private fun setupView() {
        setMailSentView()
    }

    private fun setMailSentView() {
        requireView().findViewById<AppCompatTextView>(R.id.backButton).setOnClickListener { goBack() }


        // On success the layout is left as inflated. On failure the image is hidden and the
        // failure message replaces the text.
        if (!didSend) {
            requireView().findViewById<AppCompatImageView>(R.id.imageView).visibility = View.GONE
            requireView().findViewById<AppCompatTextView>(R.id.textView).text = getString(R.string.failed_to_send_email)
        }
    }

    private fun goBack() {
        (parentFragment as MailFragment).swapFragment(CartFragment())
    }
}
