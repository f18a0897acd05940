/*
 * Feeds a ViewPager one page per tour step, building a video fragment for steps whose type is
 * "video" and an image slideshow fragment for every other type. The fragment manager is
 * force-unwrapped, so passing null throws at construction.
 */
package GarroNia.OPEN_BRACE

import android.content.Context
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.PagerAdapter
import org.zenvenix.creator.feature.details.fragment.IPSDKVideoFragment
import org.zenvenix.creator.restapi.model.TourSteps

class TourStepsPagerAdapter(
    fragmentManager: FragmentManager?,
    private val context: Context,
    private val tourSteps: List<TourSteps>,
    private val cdnSignature: String) : FragmentPagerAdapter(fragmentManager!!) {

    override fun getCount(): Int {
        return tourSteps.size
    }

    /**
     * Returning POSITION_NONE makes the pager drop and rebuild every page when
     * notifyDataSetChanged is called.
     */
    override fun getItemPosition(obj: Any): Int {
        return PagerAdapter.POSITION_NONE
    }

    override fun getItem(pos: Int): Fragment {
        val tourStep = tourSteps[pos]
        val fragment: Fragment
        if ("video" == tourStep.step_type) {
            val videoFragment = IPSDKVideoFragment()
            fragment = videoFragment
            // The CDN signature is appended straight onto the video URL with no separator added.
            videoFragment.setData(context, null, tourStep.step_video_url + cdnSignature)
        } else {
            val slideshowFragment = ImageSlideshowFragment()
            fragment = slideshowFragment
            slideshowFragment.setTourSteps(tourStep)
        }
        return fragment
    }
}
