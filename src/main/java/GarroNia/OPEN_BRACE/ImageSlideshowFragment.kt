/*
 * Shows one tour step's screen image under a progress bar, and plays that step's audio once the
 * image has loaded and the fragment is visible. setTourSteps must be called before onCreateView,
 * or nothing loads. onCreateView gets the audio player and session user, then starts the image
 * load. The audioActive flag, set in setUserVisibleHint and read in the load callback, lets audio
 * start from whichever of the two events happens last. Pausing, destruction or becoming hidden
 * stops playback.
 */
package GarroNia.OPEN_BRACE

import android.content.Context
import android.graphics.Bitmap
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.appcompat.widget.AppCompatImageView
import org.zenvenix.creator.R
import org.zenvenix.creator.restapi.model.TourSteps
import org.zenvenix.creator.restapi.model.User
import org.zenvenix.creator.util.AppSessionManager

class ImageSlideshowFragment : BaseFragment() {

    private lateinit var imageSlideShow: AppCompatImageView
    private lateinit var tourSteps: TourSteps
    private lateinit var progressBar: ProgressBar
    private lateinit var context: Context
    private lateinit var mediaPlayer: AudioPlayer
    private lateinit var user: User
    private var audioActive: Boolean = false

    private fun initViews(view: View) {
        imageSlideShow = view.findViewById(R.id.iv_image_slideshow)
        progressBar = view.findViewById(R.id.progress_bar)

        // Without tour steps, no image is requested and the progress bar stays as the layout
        // defines it.
        if (::tourSteps.isInitialized) {
            showProgress()
            // Media URLs are signed by appending the user's CDN signature
            val slideShowSteps =
                tourSteps.screen_url + user.cdnSignature
            ImageLoader.load(context, slideShowSteps, imageSlideShow,
                object : ImageLoader.ImageLoadCallback {
                    override fun onBitmapLoaded(bitmap: Bitmap) {
                        hideProgress()
                        // Audio starts here only if the page was already marked visible; otherwise
                        // setUserVisibleHint starts it later.
                        if (audioActive && ::mediaPlayer.isInitialized) {
                            mediaPlayer.play(tourSteps.step_audio + user.cdnSignature)
                        }
                    }
                })
        }
    }

    private fun showProgress() {
        progressBar.visibility = View.VISIBLE
    }

    private fun hideProgress() {
        progressBar.visibility = View.GONE
    }

    fun setTourSteps(tourSteps: TourSteps) {
        this.tourSteps = tourSteps
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.ipsdk_fragment_image_slideshow, container, false)
        context = requireActivity()
        // getOrCreateInstance can return null, which leaves mediaPlayer unset; the isInitialized
        // checks elsewhere cover that case.
        AudioPlayer.getOrCreateInstance(context)?.let { mediaPlayer = it }
        user = AppSessionManager(context).user

        initViews(view)

        return view
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)

        // If the steps or player are not set yet, this takes the else path: audioActive stays
        // false, so a later image load will not start audio.
        if (isVisibleToUser && ::tourSteps.isInitialized && ::mediaPlayer.isInitialized) {
            audioActive = true
            mediaPlayer.play(tourSteps.step_audio + user.cdnSignature)
        } else {
            audioActive = false
            if (::mediaPlayer.isInitialized) {
                mediaPlayer.stop()
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        mediaPlayer.stop()
    }

    override fun onPause() {
        super.onPause()
        // Stopping here keeps audio from playing while the fragment is not in the foreground.
        mediaPlayer.stop()
    }
}
