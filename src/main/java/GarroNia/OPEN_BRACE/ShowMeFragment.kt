/*
 * Shows one tour in two tabs, video at position 0 and slideshow at position 1, inside a pager that
 * cannot be swiped. onCreateView binds the views, sets up the action bar and calls loadContent.
 * loadContent shows either the no-internet panel, whose retry button runs loadContent again, or
 * the tab area, which starts fetchTourData. The fetch runs on a new thread and delivers its result
 * on the main thread. On success it refills the adapter, attaches it to the pager and tab layout,
 * and opens the video tab if the first media file has a video, otherwise the slideshow tab. The
 * view fields are set in onCreateView and force-unwrapped later, so the other methods must run
 * after it.
 */
package GarroNia.OPEN_BRACE

import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.viewpager.widget.ViewPager

import com.google.android.material.tabs.TabLayout

import org.zenvenix.creator.R
import org.zenvenix.creator.feature.details.fragment.IPSDKVideoFragment
import org.zenvenix.creator.feature.home.view.IPSDKHomeDialogActivity
import org.zenvenix.creator.restapi.model.TourApiResponse
import org.zenvenix.creator.util.AppSessionManager
import org.zenvenix.creator.util.CreatorApplication
import org.zenvenix.creator.util.NonSwipeableViewPager

import rx.SingleSubscriber
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

@SuppressLint("ValidFragment")
class ShowMeFragment @SuppressLint("ValidFragment") constructor(private val mTourId: String, private val mTourTitle: String): BaseFragment() {
    private var tabLayout: TabLayout? = null
    private var viewPager: NonSwipeableViewPager? = null
    private var repository: CloudClient? = null
    private var progressBar: ProgressBar? = null

    private var tabAdapter: TabPagerAdapter? = null
    private var cdnSignature: String? = null
    private var noInternetLayout: ConstraintLayout? = null
    private var retryButton: AppCompatButton? = null
    private var sessionManager: AppSessionManager? = null
    /**
     * Set to the hosting activity in onCreateView. It is used as the Context for the connectivity
     * check, drawables, colours and inflation.
     */
    var fragmentContext: Context? = null


    /**
     * tabIcons, selectedTabIcons and tabTitles are parallel arrays indexed by tab position, so
     * createTabView accepts only positions 0 and 1.
     */
    private val tabIcons = intArrayOf(
        R.drawable.ipsdk_ic_video_ic,
        R.drawable.ipsdk_ic_slideshow_ic)
    private val selectedTabIcons= intArrayOf(
        R.drawable.ic_ipsdk_ic_video_selected,
        R.drawable.ic_ipsdk_ic_slideshow_selected)
    private val tabTitles= intArrayOf(
        R.string.video,R.string.slidshow)

    @TargetApi(17)
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val fragmentActivity = activity
        fragmentContext = fragmentActivity
        sessionManager = AppSessionManager(fragmentActivity)
        // The CDN signature is stored once per view creation. It is appended to the video URL and
        // passed to the steps fragment.
        cdnSignature = sessionManager!!.user.cdnSignature
        val view = inflater.inflate(R.layout.ipsdk__creator_showme_fragment, container, false)
        tabLayout = view.findViewById(R.id.tab_layout)
        viewPager = view.findViewById(R.id.masterViewPager)
        retryButton = view.findViewById(R.id.bt_no_internet_retry)
        noInternetLayout = view.findViewById(R.id.view_no_internet)
        progressBar = view.findViewById(R.id.spinnerVideoDetails)
        // If this returns null, fetchTourData sends no request, so the spinner made visible by
        // showTabContent stays on screen.
        repository = CreatorApplication.getCloudClient()
        // This call must follow the assignment of fragmentContext, because setupActionBar
        // force-unwraps it to load drawables.
        setupActionBar()
        loadContent()
        return view
    }
  /**
   * Hides the tab area and the spinner. Each call sets the retry listener again, replacing the
   * previous one, so one tap triggers one reload.
   */
  private  fun showNoInternet() {
        tabLayout!!.visibility = View.GONE
        viewPager!!.visibility = View.GONE
        noInternetLayout!!.visibility = View.VISIBLE
        progressBar!!.visibility = View.GONE
        retryButton!!.setOnClickListener { loadContent() }
    }

    /**
     * Decides which UI to show from the current connectivity only. Each retry repeats this check.
     */
    private fun loadContent() {
        if (!AppUtils.isInternetConnected(fragmentContext)) {
            showNoInternet()
        } else {
            showTabContent()
        }
    }

  /**
   * Creates a new, empty adapter on every call. The pages are added later in fetchTourData, after
   * the response arrives.
   */
  private  fun showTabContent() {
        progressBar!!.visibility = View.VISIBLE
        noInternetLayout!!.visibility = View.GONE
        tabLayout!!.visibility = View.VISIBLE
        tabLayout!!.tabMode = TabLayout.MODE_FIXED
        viewPager!!.visibility = View.VISIBLE
        tabAdapter =
            TabPagerAdapter(childFragmentManager)
        // With paging disabled, only tab taps or code change the page. A limit of 3 is more than
        // the two pages, so both stay alive.
        viewPager!!.setPagingEnabled(false)
        viewPager!!.offscreenPageLimit=3
        tabLayout!!.setSelectedTabIndicatorColor(resources.getColor(R.color.ilsdk_colorPrimary))
         fetchTourData(mTourId.toInt(), sessionManager!!.selectedLanguage)
        // Every page change rebuilds both tab views, so the icon and colour always follow the
        // current page.
        viewPager!!.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(i: Int, v: Float, i1: Int) {}
            override fun onPageSelected(i: Int) {
                updateTabIcons(i)
            }
            override fun onPageScrollStateChanged(i: Int) {}
        })
    }

    private fun setupActionBar() {
        // The host must be an AppCompatActivity that has a support action bar. Otherwise the cast
        // or the !! throws.
        val actionBar = (requireActivity() as AppCompatActivity).supportActionBar
        actionBar!!.show()
        actionBar.title = ""
        actionBar.setDisplayHomeAsUpEnabled(true)
        actionBar.setDisplayShowTitleEnabled(true)
        (requireActivity() as? IPSDKHomeDialogActivity)?.showTitle(mTourTitle) ?: actionBar.setTitle(mTourTitle)
        actionBar.setBackgroundDrawable(ContextCompat.getDrawable(fragmentContext!!, R.color.white))
        actionBar.setHomeAsUpIndicator(ContextCompat.getDrawable(fragmentContext!!, R.drawable.ipsdk_ic_back_arrow))
    }

    private  fun fetchTourData(tourId: Int, languageKey: String) {
        if (repository != null) {
            // getTourByKey may return null. The safe calls then skip the subscription.
            repository!!.getTourByKey(tourId.toString(), languageKey)
                ?.subscribeOn(Schedulers.newThread())
                ?.observeOn(AndroidSchedulers.mainThread())
                ?.subscribe(object : SingleSubscriber<TourApiResponse>(){
                    override fun onSuccess(response: TourApiResponse?) {
                        // A response with no tour is handled the same way as a failed load and
                        // shows the no-internet panel.
                        if (response?.data?.tour == null) return showNoInternet()
                        // The video branch needs at least one media file and a non-null video on
                        // the first one. Every other tour goes to the slideshow branch.
                        if (response != null && response.data!!.tour!!.media_files.size>0 && response.data!!.tour!!.media_files[0].video != null){
                            tabLayout!!.visibility = View.VISIBLE
                            viewPager!!.visibility = View.VISIBLE
                            if (tabAdapter != null) {
                                // Clearing first keeps a repeated load from stacking duplicate
                                // pages onto the adapter.
                                tabAdapter!!.clearPages()
                                // The URL is the first video plus the signature. For example, a
                                // video "v.mp4" with signature "?s=abc" gives "v.mp4?s=abc".
                                val videoUrl = if (response.data?.tour?.media_files?.get(0)?.video != null) response.data?.tour?.media_files?.get(0)?.video + cdnSignature else null
                                val videoFragment = IPSDKVideoFragment.newInstance()
                                if (videoUrl != null) {
                                    videoFragment.setData(fragmentContext,response.data?.tour, videoUrl)
                                }
                                tabAdapter!!.addPage("", videoFragment)
                                // Page 1 is the steps fragment. It receives the tour steps, the
                                // signature, 0 and null.
                                tabAdapter!!.addPage("", TourStepsFragment.newInstance(response.data!!.tour!!.steps, cdnSignature, 0, null))
                                // setupWithViewPager builds the tabs from the adapter's pages, so
                                // it must run after setAdapter. updateTabIcons needs tabs 0 and 1
                                // to exist.
                                viewPager?.setAdapter(tabAdapter)
                                tabLayout?.setupWithViewPager(viewPager)
                                progressBar?.visibility = View.GONE
                                viewPager?.setCurrentItem(0)
                                // This call sets the icons directly, because selecting item 0
                                // while already on it may not fire onPageSelected.
                                updateTabIcons(0)

                            }
                        }  else {
                            // No video available: open the slideshow tab
                            tabAdapter!!.clearPages()
                            tabLayout!!.visibility = View.VISIBLE
                            viewPager!!.visibility = View.VISIBLE
                            val videoFragment = IPSDKVideoFragment.newInstance()
                            videoFragment.setData(fragmentContext,response!!.data!!.tour,"no_url")
                            tabAdapter?.addPage("", videoFragment)
                            tabAdapter?.addPage("", TourStepsFragment.newInstance(response.data!!.tour!!.steps, cdnSignature, 0, null))
                            viewPager?.setAdapter(tabAdapter)
                            tabLayout?.setupWithViewPager(viewPager)
                            progressBar!!.visibility = View.GONE
                            // The icons are set before the page moves. The resulting
                            // onPageSelected then calls updateTabIcons(1) a second time.
                            updateTabIcons(1)
                            viewPager?.currentItem = 1
                        }
                        // Unpublished tours: the first tab swallows all touches
                        if (response.data?.tour?.is_published != "1"){
                            (tabLayout?.getChildAt(0) as LinearLayout).getChildAt(0).setOnTouchListener { v, event -> true }
                        }
                    }

                    // Every error is shown as the no-internet panel. The message is logged only
                    // when SdkUiHelper.debugLogging is on.
                    override fun onError(e: Throwable) {
                        if (SdkUiHelper.debugLogging) Log.e("Error","Error : ${e.message}")
                        showNoInternet()
                    }
                })
        }
    }

     /**
      * Replaces the custom views of both tabs, marking only selectedTab as selected. Each tab's
      * current custom view is passed as the inflate parent. The !! calls throw if fewer than two
      * tabs exist.
      */
     private  fun updateTabIcons(selectedTab: Int) {
         tabLayout!!.getTabAt(0)!!.setCustomView(createTabView(0, tabLayout!!.getTabAt(0)!!
             .customView as ViewGroup?, selectedTab == 0))
         tabLayout!!.getTabAt(1)!!.setCustomView(createTabView(1, tabLayout!!.getTabAt(1)!!
             .customView as ViewGroup?, selectedTab == 1))
    }

    /**
     * Inflates a new view on every call rather than updating the old one. For example, position 1
     * with isSelected true gets the slideshow title, the selected slideshow icon and the primary
     * colour.
     */
    fun createTabView(position: Int, container: ViewGroup?, isSelected: Boolean): View {
        val tabView = LayoutInflater.from(fragmentContext)
           .inflate(R.layout.ipsdk_home_custom_tab, container, false)
        val tabText = tabView.findViewById<AppCompatTextView>(R.id.tab_name)
        val tabIcon = tabView.findViewById<AppCompatImageView>(R.id.tab_icon)
        tabText.setText(tabTitles[position]);
        val drawable = fragmentContext!!.resources.getDrawable(if (isSelected) selectedTabIcons[position] else tabIcons[position])
        val color = fragmentContext!!.resources.getColor(if (isSelected) R.color.ilsdk_colorPrimary else R.color.ilsdk_primary_text_color)
        tabText.setTextColor(color);
        tabIcon.setImageDrawable(drawable);
        return tabView
    }

     /**
      * Detaches the tab's custom view from its parent if all three exist. A null position throws
      * through the !!.
      */
     fun removeTabView(position: Int?) {
        val tab = tabLayout!!.getTabAt(position!!)
        val customView = tab?.customView
        val tabParent = customView?.parent
        if (tab != null && customView != null && tabParent != null) {
            (tabParent as ViewGroup).removeView(customView)
        }
    }

    /**
     * When a tab is selected, this moves the pager to it and rebuilds its view as selected. When a
     * tab is unselected, it rebuilds that view as unselected. Exceptions in the selected path are
     * caught and ignored.
     */
    private  fun createTabSelectedListener(pager: ViewPager) =
        object : TabLayout.OnTabSelectedListener {
             override fun onTabSelected(tab: TabLayout.Tab) {
                try {
                    // The position is checked against the tab count before getTabAt is used.
                    if (tabLayout != null && tabLayout!!.getTabCount() > tab.position) {
                        pager.currentItem = tab.position
                        removeTabView(tab.position)
                        val refreshedTab = tabLayout!!.getTabAt(tab.position)
                        if (refreshedTab != null && tabLayout != null) {
                            val customView = refreshedTab.customView
                            if (customView != null) {
                                val tabParent = customView.parent
                                // This uses the parent read from the custom view after
                                // removeTabView has run. The cast to ViewGroup needs that parent
                                // to be non-null.
                                refreshedTab.customView = createTabView(tab.position, tabParent as ViewGroup, true)
                            }
                        }
                    }
                } catch (e: Exception) {
                }
            }
            override fun onTabUnselected(tab: TabLayout.Tab) {
                // This is the same bounds check as the selected path, but here no try/catch
                // surrounds the rebuild.
                if (tabLayout != null && tabLayout!!.getTabCount() > tab.position) {
                    removeTabView(tab.position)
                    val refreshedTab = tabLayout!!.getTabAt(tab.position)
                    if (refreshedTab != null) {
                        val customView = refreshedTab.customView
                        if (customView != null) {
                            val tabParent = customView.parent
                            refreshedTab.customView = createTabView(tab.position, tabParent as ViewGroup, false)
                        }
                    }
                }
            }
            override fun onTabReselected(tab: TabLayout.Tab) {}
        }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
