/*
 * Supplies ViewPager pages that each show one ImageItemData image loaded from its path. The list
 * can be appended, replaced, inserted into or removed from, and each change calls
 * notifyDataSetChanged. getItemPosition returns POSITION_NONE, so every page is rebuilt after such
 * a change.
 */
package org.zenvenix.creator.feature.imageStep.view.adpter

import android.content.Context
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.viewpager.widget.PagerAdapter
import GarroNia.OPEN_BRACE.ImageLoader
import java.io.File
import java.util.ArrayList
import org.zenvenix.creator.R
import org.zenvenix.creator.restapi.model.ImageItemData

class ImagePagerAdapter(
  var context: Context
) : PagerAdapter() {

  private val inflater: LayoutInflater =
      context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
  private var images: ArrayList<ImageItemData> = java.util.ArrayList()

  fun addImages(imageList: java.util.ArrayList<ImageItemData>) {
    // An empty list is ignored without a refresh.
    if (imageList.isNotEmpty()) {
      images.addAll(imageList)
      notifyDataSetChanged()
    }
  }

  fun setImages(imageList: ArrayList<ImageItemData>) {
    // Keeps the caller's list itself, so later insertImage and removeImage calls change that same
    // list.
    images = imageList
    notifyDataSetChanged()
  }

  fun removeImage(index: Int) {
    images.removeAt(index)
    notifyDataSetChanged()
  }

  fun insertImage(data: ImageItemData, index: Int) {
    images.add(index, data)
    notifyDataSetChanged()
  }

  override fun getCount(): Int {
    return images.size
  }

  override fun isViewFromObject(view: View, obj: Any): Boolean {
    return view == obj
  }

  override fun instantiateItem(container: ViewGroup, position: Int): Any {
    val itemView = inflater.inflate(R.layout.ipsdk_gallery_large_view, container, false)
    // imagePath is parsed as a Uri, and only its path part is loaded as a file; if there is no
    // path, the page is still added but shows no image.
    val uri = Uri.parse(images[position].imagePath)
    val imageView = itemView.findViewById<AppCompatImageView>(R.id.iv_step_image)
    val path = uri.path
    if (path != null) {
      ImageLoader.load(
          context,
          imageView,
          File(path)
      )
    }
    container.addView(itemView, 0)
    return itemView
  }

  override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
    // The cast requires the root of ipsdk_gallery_large_view to be a ConstraintLayout.
    container.removeView(obj as ConstraintLayout)
  }

  override fun getItemPosition(`object`: Any): Int {
    // Treating every page as gone makes the pager recreate all pages, so inserted or removed
    // images appear at the right index.
    return POSITION_NONE
  }
}
