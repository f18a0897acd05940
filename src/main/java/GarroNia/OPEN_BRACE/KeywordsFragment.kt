/*
 * Shows a list of keywords as tappable text items inside R.id.llKeywords and reports a tapped
 * keyword to a RemoveItemListener. The list can arrive before or after the view exists:
 * setKeywords and onViewCreated both redraw, and a redraw without a view does nothing.
 */
package GarroNia.OPEN_BRACE

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import org.zenvenix.creator.R

class KeywordsFragment : Fragment() {

    private var keywords: MutableList<String> = mutableListOf()
    private var removeItemListener: RemoveItemListener? = null

    interface RemoveItemListener {
        fun onItemRemoved(item: String)
    }

    fun setKeywords(keywords: MutableList<String>, removeItemListener: RemoveItemListener) {
        // Keeps the caller's list object itself, so changes the caller makes to it appear on the
        // next redraw.
        this.keywords = keywords
        this.removeItemListener = removeItemListener
        showKeywords()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.ipsdk_keywords_layout, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        showKeywords()
    }

    private fun showKeywords() {
        val keywordsLayout = view?.findViewById<LinearLayout>(R.id.llKeywords) ?: return
        keywordsLayout.removeAllViews()
        for (keyword in keywords) {
            val keywordView = layoutInflater.inflate(R.layout.ipsdk_keyword_item, keywordsLayout, false) as TextView
            keywordView.text = keyword
            keywordView.setOnClickListener {
                // The redraw rebuilds every item from the list as it stands after the listener
                // returns, so a keyword disappears only if the listener removed it from that same
                // list.
                removeItemListener?.onItemRemoved(keyword)
                showKeywords()
            }
            keywordsLayout.addView(keywordView)
        }
    }
}
