/*
 * Shows one image full-screen on a black background in a zoomable view. Glide loads it from the
 * URL passed to newInstance, and the shared-element transition name is applied to that view. The
 * enter transition is postponed when the view is inflated and released once Glide reports success
 * or failure, or when the fragment pauses, so the Fade runs with the image in place. Attaching
 * registers the fragment, detaching unregisters it and resets the event-stream toolbar, and the
 * close button pops the parent back stack.
 */
package com.welnevan.androidsdk.eventstream.view

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.transition.Fade
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.Toast

import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.welnevan.androidsdk.R
import com.welnevan.androidsdk.ResourceIds
import com.welnevan.androidsdk.eventstream.model.EventStreamToolbarViewModel
import com.welnevan.androidsdk.eventstream.presenter.DefaultEventStreamToolbar
import com.welnevan.androidsdk.eventstream.presenter.EventStreamToolbar
import com.welnevan.androidsdk.coroutines.registerFragment
import com.welnevan.androidsdk.coroutines.unregisterFragment
import com.welnevan.androidsdk.widgets.BaseFragment
import com.jsibbold.zoomage.ZoomageView
import timber.log.Timber

internal class ZoomImageFragment : BaseFragment() {

    /**
     * Both values are read back from the arguments Bundle in onCreate, so they survive the
     * fragment being recreated.
     */
    private var imageUrl: String? = null
    private var transitionName: String? = null

    private val toolbarPresenter: EventStreamToolbar = DefaultEventStreamToolbar

    override fun onAttach(context: Context) {
        super.onAttach(context)
        registerFragment()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        imageUrl = arguments?.getString(IMAGE_ARG)
        transitionName = arguments?.getString(TRANSITION_ARG)

        enterTransition = Fade()
        exitTransition = Fade()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        return inflater.inflate(R.layout.fragment_zoom_image, container, false).apply {
            postponeEnterTransition()
        }
    }

    override fun onDetach() {
        super.onDetach()
        unregisterFragment()
        toolbarPresenter.updateToolbar(EventStreamToolbarViewModel.Reset)
    }

    override fun onPause() {
        super.onPause()
        // Releases the postponed transition if the fragment pauses before Glide has called back,
        // so it is not left waiting.
        startPostponedEnterTransition()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view.setBackgroundColor(Color.BLACK)

        // This must match the name on the view that opened this fragment, or the shared-element
        // animation will not connect the two.
        requireView().findViewById<ZoomageView>(ResourceIds.zoom_image).transitionName = transitionName

        requireView().findViewById<Button>(ResourceIds.close_button).setOnClickListener { onCloseClick(this, it) }

        Glide
                .with(view)
                .load(imageUrl)
                .listener(object : RequestListener<Drawable> {
                    override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable>, isFirstResource: Boolean): Boolean {
                        Timber.e(e)

                        Toast.makeText(context, "Failed to load the image", Toast.LENGTH_SHORT).show()

                        // Releasing the transition on failure as well keeps the fragment from
                        // staying hidden behind it; returning false lets Glide carry on with its
                        // normal failure handling of the target.
                        startPostponedEnterTransition()
                        return false
                    }

                    override fun onResourceReady(resource: Drawable, model: Any, target: Target<Drawable>?, dataSource: DataSource, isFirstResource: Boolean): Boolean {
                        startPostponedEnterTransition()
                        return false
                    }
                })
                .into(requireView().findViewById<ImageView>(ResourceIds.zoom_image))
    }

    companion object {

        private const val IMAGE_ARG: String = "IMAGE_ARG"
        private const val TRANSITION_ARG: String = "TRANSITION_ARG"

        /**
         * Arguments go into a Bundle rather than constructor parameters, so the system can restore
         * them when it recreates the fragment.
         */
        fun newInstance(imageUrl: String, transitionName: String): ZoomImageFragment {
            val fragment = ZoomImageFragment()
            val args = Bundle()
            args.putString(IMAGE_ARG, imageUrl)
            args.putString(TRANSITION_ARG, transitionName)
            fragment.arguments = args
            return fragment
        }

        private fun onCloseClick(fragment: ZoomImageFragment, closeButton: View) {
            fragment.parentFragmentManager.popBackStack()
        }
    }
}
