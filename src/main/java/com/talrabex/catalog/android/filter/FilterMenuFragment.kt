package com.talrabex.catalog.android.filter

import android.animation.ValueAnimator
import android.view.Gravity
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProviders

import com.talrabex.catalog.android.R
import com.talrabex.catalog.android.activities.MainActivity
import com.talrabex.catalog.android.fragments.LunaBaseFragment

/**
 * Base of the filter screens. It puts a title and one menu button into MainActivity's toolbar:
 * Search opens the screen's search field, Close closes it, and Clear clears the selected filters.
 */
open class FilterMenuFragment : LunaBaseFragment() {
    private var menuButton: MenuButton = MenuButton.Search
    private var menuButtonView: AppCompatButton? = null

    /**
     * Replaces the toolbar's content with the title, the Up arrow and the menu button, and hides
     * the bottom navigation. Does nothing when the fragment is not in MainActivity.
     */
    fun setCustomToolbar(title: String, button: MenuButton) {
        val mainActivity = activity as? MainActivity ?: return
        mainActivity.toolbar.removeAllViews()
        mainActivity.updateToolbar(false)
        mainActivity.toolbar.title = title
        mainActivity.setBottomNavigationVisibility(View.GONE)

        // The button reaches the view model through the activity, so it still works when this
        // fragment has been destroyed and left its toolbar behind.
        val buttonView = AppCompatButton(mainActivity, null, android.R.attr.borderlessButtonStyle)
        buttonView.setOnClickListener {
            when (menuButton) {
                MenuButton.Search -> openSearchFiled()
                MenuButton.Close -> closeSearchField()
                MenuButton.Clear -> {
                    val viewModel = ViewModelProviders.of(mainActivity).get(FilterViewModel::class.java)
                    viewModel.clearAllSelectedFilters()
                    viewModel.clearFilters.value = true
                }
            }
        }
        mainActivity.toolbar.addView(
            buttonView,
            Toolbar.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.END)
        )
        menuButtonView = buttonView
        setMenuButton(button)
    }

    /**
     * Takes the title and the menu button out of the toolbar, which outlives this screen; the
     * screens' own onDestroy then sets the toolbar of the screen below.
     */
    override fun onDestroy() {
        super.onDestroy()
        (activity as? MainActivity)?.toolbar?.removeAllViews()
    }

    /**
     * Switches what the toolbar's menu button shows and does.
     */
    fun setMenuButton(button: MenuButton) {
        menuButton = button
        menuButtonView?.setText(
            when (button) {
                MenuButton.Search -> R.string.search
                MenuButton.Close -> R.string.filter_menu_close
                MenuButton.Clear -> R.string.filter_menu_clear
            }
        )
    }

    open fun openSearchFiled() {
        // This screen has no search field.
    }

    open fun closeSearchField() {
        // This screen has no search field.
    }

    /**
     * Animates the view's height from `from` to `to` pixels.
     */
    fun animateView(view: View, from: Int, to: Int) {
        val animator = ValueAnimator.ofInt(from, to)
        animator.addUpdateListener {
            view.layoutParams.height = it.animatedValue as Int
            view.requestLayout()
        }
        animator.duration = 300
        animator.start()
    }
}
