/*
 * Full-screen fragment that shows one image from a URL in a zoomable view on a black background,
 * fading in and out. The factory stores the URL in the arguments and onCreate reads it back.
 * onCreateView binds the close button and the zoom view, and onViewCreated starts the Glide load
 * into that view. Success and failure both start the postponed enter transition, and failure also
 * shows a toast. The close button pops the parent back stack.
 */
package com.welnevan.androidsdk.widgets

import android.graphics.Color
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.transition.Fade
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.Toast
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.welnevan.androidsdk.databinding.ImageViewerBinding
import com.jsibbold.zoomage.ZoomageView
import timber.log.Timber

/** A simple [Fragment] subclass. */
internal class ImageViewerFragment : BaseFragment() {

    companion object Factory {
        fun create(imageUrl: String): ImageViewerFragment {
            val fragment = ImageViewerFragment()

            val args = Bundle()
            // This key must match the one read in onCreate.
            args.putString("IMAGE_URL", imageUrl)
            fragment.arguments = args

            return fragment
        }
    }

    private var imageUrl: String? = null

    private var closeButton: Button? = null
    private var zoomImage: ZoomageView? = null

    private fun bindViews(binding: ImageViewerBinding) =
        with(binding) {
            closeButton = buttonClose
            zoomImage = zoomImageView

            closeButton?.setOnClickListener {
                // Pops the top entry of the manager this fragment was added through.
                parentFragmentManager.popBackStack()
            }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        imageUrl = arguments?.getString("IMAGE_URL")

        // Fade transitions for entering and leaving
        enterTransition = Fade()
        exitTransition = Fade()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        val binding = ImageViewerBinding.inflate(inflater, container, false)

        bindViews(binding)
        return binding.root
    }

    override fun onPause() {
        super.onPause()
        // Also started on pause, in case the fragment is left before the image load calls back.
        this.startPostponedEnterTransition()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view.setBackgroundColor(Color.BLACK)

        // zoomImage is set in onCreateView, which runs before this method, so the !! below relies
        // on that order.
        Glide.with(view)
            .load(imageUrl)
            .listener(object : RequestListener<Drawable> {
                override fun onLoadFailed(
                    e: GlideException?,
                    model: Any?,
                    target: Target<Drawable>,
                    isFirstResource: Boolean
                ): Boolean {
                    Timber.e(e)
                    Toast.makeText(context, "Failed to load the image", Toast.LENGTH_SHORT).show()
                    startPostponedEnterTransition()
                    // Returning false in both callbacks lets Glide carry on with its default
                    // handling of the target.
                    return false
                }

                override fun onResourceReady(
                    resource: Drawable,
                    model: Any,
                    target: Target<Drawable>?,
                    dataSource: DataSource,
                    isFirstResource: Boolean
                ): Boolean {
                    this@ImageViewerFragment.startPostponedEnterTransition()
                    return false
                }
            })
            .into(this.zoomImage!!)
    }
}
