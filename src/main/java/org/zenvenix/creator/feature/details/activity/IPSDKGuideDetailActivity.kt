/*
 * Hosts a full-screen activity whose toolbar up button closes it, and on creation shows a
 * ShowMeFragment for the tour named by the tour_id and tour_title extras. The action bar captured
 * in onCreate is reused by toggleActionBar, so that method must run only after onCreate. A map
 * caches views looked up by id, and companion helpers read the default display's size.
 */
package org.zenvenix.creator.feature.details.activity

import GarroNia.OPEN_BRACE.ShowMeFragment

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.widget.RelativeLayout

import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment

import org.zenvenix.creator.R
import org.zenvenix.creator.feature.steplist.view.ICSDKStepListFragment
import org.zenvenix.creator.util.AppSessionManager

class IPSDKGuideDetailActivity : AppCompatActivity() {


    var toolbar: Toolbar? = null
    private var actionBar: ActionBar? = null

    var activity: Context? = null
    var viewCache: MutableMap<Int, View?> = mutableMapOf();
    companion object {
        /**
         * Both helpers fill a fresh DisplayMetrics from the window service's default display and
         * return one dimension in pixels.
         */
        fun getScreenWidth(context: Context): Int {
            val displayMetrics = DisplayMetrics()
            (context.getSystemService(Context.WINDOW_SERVICE) as WindowManager)
                .defaultDisplay
                .getMetrics(displayMetrics)
            return displayMetrics.widthPixels
        }

        fun getScreenHeight(context: Context): Int {
            val displayMetrics = DisplayMetrics()
            (context.getSystemService(Context.WINDOW_SERVICE) as WindowManager)
                .defaultDisplay
                .getMetrics(displayMetrics)
            return displayMetrics.heightPixels
        }
    }
  private fun replaceFragment(fragment: Fragment, tag: String) {
        supportFragmentManager.beginTransaction().apply {
            // Replacing removes any fragment already in R.id.container, and the transaction is
            // committed without being added to the back stack.
            replace(R.id.container, fragment, tag)
            commit()
        }
    }
    private var sessionManager: AppSessionManager? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        activity=this
        val displayMetrics = resources.displayMetrics
        // The transparent background, together with the MATCH_PARENT layout applied after
        // setContentView, lets the window fill the screen.
        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
       setContentView(R.layout.ipsdk_activity_guide_detail)
       window.setLayout(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT)

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar)
        actionBar = supportActionBar
        actionBar!!.setDisplayShowTitleEnabled(true)
        actionBar!!.setDisplayHomeAsUpEnabled(true)
        actionBar!!.setHomeAsUpIndicator(R.drawable.ipsdk_ic_back_arrow)
        sessionManager = AppSessionManager(this@IPSDKGuideDetailActivity);

          val intent = intent
        if (intent != null) {
            // Without a tour_id extra, nothing is loaded. The title is applied even if it is null,
            // but the fragment is created only when both extras are non-null.
            if (intent.hasExtra("tour_id")) {
                val tourId = intent.getStringExtra("tour_id")
                val tourTitle = intent.getStringExtra("tour_title")
                actionBar?.title = tourTitle
                if (tourId != null && tourTitle != null) {
                    replaceFragment(ShowMeFragment(tourId, tourTitle), ICSDKStepListFragment::class.java.name)
                }
            }
        }

   }

    override fun onDestroy() {
        super.onDestroy()
        Runtime.getRuntime().gc()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The up arrow set in onCreate arrives as android.R.id.home and finishes the activity.
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    fun toggleActionBar() {
        if (actionBar!!.isShowing) {
            actionBar!!.hide()
        } else {
            actionBar!!.show()
        }
    }

    fun clearViewCache() {
        viewCache.clear()
    }
    fun getCachedView(id: Int): View? {
        // A cached entry is returned first; otherwise the view is found and stored. A null lookup
        // is not cached, so later calls search again, and entries stay until clearViewCache runs.
        return viewCache[id] ?: findViewById<View>(id)?.let { view ->
            viewCache[id] = view
            view
        }
    }
}
