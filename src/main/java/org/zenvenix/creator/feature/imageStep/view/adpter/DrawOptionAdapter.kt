/*
 * Binds a fixed list of drawing-option icons into a RecyclerView, tinting the selected icon with
 * the primary color and all others white. Selection is stored as a drawable resource ID rather
 * than a position, so setSelectedIcon only highlights a row when given one of the IDs in
 * optionIcons. Tapping any icon except the title icon makes it the selection, reports it to the
 * listener and rebinds every row. The title icon is only reported and leaves the current highlight
 * where it was.
 */
package org.zenvenix.creator.feature.imageStep.view.adpter

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.PorterDuff
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import org.zenvenix.creator.R

class
DrawOptionAdapter(private val context: Context) :
  RecyclerView.Adapter<DrawOptionAdapter.DrawOptionViewHolder>() {

  private val inflater: LayoutInflater =
      context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

  private val optionIcons = intArrayOf(
      R.drawable.ic_ipsdk_circle,
      R.drawable.ic_ipsdk_rectangle,
      R.drawable.ic_ipsdk_rounded_rectangle,
      R.drawable.ic_ipsdk_title,
      R.drawable.ic_ipsdk_blur,
      R.drawable.ic_ipsdk_opacity,
      R.drawable.ic_ipsdk_color_png
  )

  // Starts as the rectangle icon, so that row is highlighted on the first bind.
  private var selectedIcon = R.drawable.ic_ipsdk_rectangle
  private var listener: OptionSelectListener? = null

  override fun getItemCount(): Int {
    return optionIcons.size
  }

  fun setSelectedIcon(icon: Int) {
    selectedIcon = icon
  }

  fun setListener(listener: OptionSelectListener?) {
    this.listener = listener
  }

  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DrawOptionViewHolder {
    return DrawOptionViewHolder(
        inflater.inflate(
            R.layout.layout_drawoption_item,
            parent,
            false
        )
    )
  }

  override fun onBindViewHolder(holder: DrawOptionViewHolder, @SuppressLint("RecyclerView") position: Int) {
    holder.icon.setImageResource(optionIcons[position])
    // Comparing resource IDs means the highlight follows the icon, not a stored position.
    if (selectedIcon == optionIcons[position]) {
      holder.icon.setColorFilter(
          ContextCompat.getColor(
              context,
              R.color.ilsdk_colorPrimary
          ), PorterDuff.Mode.SRC_IN
      )
    } else {
      holder.icon.setColorFilter(
          ContextCompat.getColor(
              context,
              R.color.white
          ), PorterDuff.Mode.SRC_IN
      )
    }
    holder.itemView.setOnClickListener {
      // Title works as a one-shot action: the listener hears it, but it never becomes the
      // highlighted selection.
      if (optionIcons[position] == R.drawable.ic_ipsdk_title) {
        listener?.onOptionSelected(R.drawable.ic_ipsdk_title)
      } else {
        setSelectedIcon(optionIcons[position])
        listener?.onOptionSelected(selectedIcon)
        // Rebinds all rows because both the old and the new selected row need their tint changed.
        notifyDataSetChanged()
      }
    }
  }

  // IDs are just positions, and the icon array never changes, so each ID always maps to the same
  // icon.
  override fun getItemId(position: Int): Long {
    return position.toLong()
  }

  class DrawOptionViewHolder(itemView: View) : RecyclerView.ViewHolder(
      itemView
  ) {
    var icon: AppCompatImageView = itemView.findViewById(R.id.iv_drawOptionsItem_icon)
    var background: ConstraintLayout = itemView.findViewById(R.id.cv_drawOptionItem_background)
  }

  interface OptionSelectListener {
    fun onOptionSelected(icon: Int)
  }
}
