/*
 * Shows product images full screen in a pager, opened as a child of ProductFragment. The images
 * come from that parent's view model, and the start page comes from the arguments under KEY_INDEX.
 * setupView finds the close button, dot indicator and ViewPager2 through the activity and fills
 * the adapter once. currentIndex links the steps: onCreate sets it, page changes update it, and
 * onResume applies it and redraws the dots to match.
 */
package com.talrabex.catalog.android.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatImageButton
import androidx.core.view.children
import androidx.core.view.get
import androidx.fragment.app.Fragment
import androidx.lifecycle.MutableLiveData
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.talrabex.catalog.android.R
import com.talrabex.catalog.android.adapters.ImageGalleryAdapter
import com.talrabex.catalog.android.data.ImageObject

class ImageGalleryFragment : Fragment() {
  val TAG = "ImageGalleryFragment"
  // The product screen that opens this gallery as its child holds the images and closes it, and the
  // page to open comes in the arguments, so a gallery that the fragment manager restores finds them
  // too.
  private val images: MutableLiveData<ArrayList<ImageObject>?>
    get() = (requireParentFragment() as ProductFragment).viewModel.images
  private var currentIndex = 0
  /**
   * Closing is left to the parent, which owns the gallery.
   */
  private val closeAction: () -> Unit = { (requireParentFragment() as ProductFragment).hideImageGallery() }

  companion object {
    const val KEY_INDEX = "index"
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // With no arguments the gallery starts at page 0, and getInt also returns 0 when the key is
    // missing.
    currentIndex = arguments?.getInt(KEY_INDEX) ?: 0
  }

  private lateinit var viewPager: ViewPager2
  private lateinit var imageButton: AppCompatImageButton
  private lateinit var imageAdapter: ImageGalleryAdapter
  private lateinit var indicator: LinearLayout
  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
    return inflater.inflate(R.layout.fragment_image_gallery, container, false)
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)
    setupView()
  }

  override fun onResume() {
    super.onResume()
    // Jumps without animation, so returning to the screen shows the last viewed page at once.
    viewPager.setCurrentItem(currentIndex, false)
    updateIndicator(currentIndex)
  }

  private fun setupView() {
    val activity = requireActivity()
    imageButton = activity.findViewById<AppCompatImageButton>(R.id.image_gallery_close_button).apply {
      setOnClickListener {
        closeAction()
      }
    }
    indicator = activity.findViewById(R.id.image_gallery_indicator)
    imageAdapter = ImageGalleryAdapter()
    viewPager = activity.findViewById<ViewPager2>(R.id.image_gallery_view_pager).apply {
      // Takes the images once, from the value present now. A null value leaves the adapter as
      // constructed.
      images.value?.let { imageAdapter.update(it) }
      adapter = imageAdapter
      registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
        // Records the new page and redraws the dots. It then animates the image of every attached
        // page back to scale 1, reading ViewPager2's first child as its internal RecyclerView.
        override fun onPageSelected(position: Int) {
          super.onPageSelected(position)
          currentIndex = position
          updateIndicator(currentIndex)

          (viewPager.get(0) as RecyclerView).children.forEach { view ->
            view.findViewById<ImageView>(R.id.image).animate().scaleX(1f).scaleY(1f)
          }
        }
      })
    }
  }

  /**
   * Rebuilds every dot on each call, one per adapter item, with only the given position filled.
   * For example, 3 images at position 1 give outlined, filled, outlined, and zero images leave the
   * indicator empty.
   */
  private fun updateIndicator(position: Int) {
    indicator.removeAllViews()
    for (i in 0 until imageAdapter.itemCount) {
      // Set image
      val imageView = ImageView(requireContext())
      imageView.apply {
        // Set padding
        val padding = resources.getDimensionPixelSize(R.dimen.indicator_padding)
        setPadding(padding, padding, padding, padding)
      }
      if (i == position) {
        imageView.setImageResource(R.drawable.filled_dot)
      } else {
        imageView.setImageResource(R.drawable.outlined_dot)
      }
      indicator.addView(imageView)
    }
  }
}
