/*
 * Backs a view pager with two parallel lists, titles and fragments, which addPage keeps
 * index-aligned, so a position reads both lists and the count follows the fragment list.
 */
package GarroNia.OPEN_BRACE

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

/**
 * The fragment manager must be non-null, because a null one throws at construction.
 */
internal class TabPagerAdapter(fm: FragmentManager?) : FragmentPagerAdapter(fm!!) {
    private val fragments: MutableList<Fragment> = ArrayList()
    private val titles: MutableList<String> = ArrayList()


    /**
     * Clear all Pages
     */
    fun clearPages() {
        fragments.clear()
        titles.clear()
    }

    /**
     * Add Page
     */
    fun addPage(title: String, fragment: Fragment) {
        titles.add(title)
        fragments.add(fragment)
    }

    override fun getPageTitle(position: Int): CharSequence? {
        return titles[position]
    }

    override fun getItem(position: Int): Fragment {
        return fragments[position]
    }

    override fun getCount(): Int {
        return fragments.size
    }
}
