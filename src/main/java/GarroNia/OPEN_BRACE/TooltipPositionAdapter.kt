/*
 * Shows the four tooltip positions as a fixed list of rows, each with a direction icon and a
 * label. Every bind styles its row from shared state: the selected position, the per-position
 * enable map, the smart-tip flag and itemsEnabled. Tapping a row stores it as selected, reports it
 * to the listener, then redraws every row so that both the old and new selection restyle.
 * updateItemsEnabled changes only the flag and then redraws all rows.
 */
package GarroNia.OPEN_BRACE

import android.content.Context
import android.graphics.PorterDuff
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import org.zenvenix.creator.R

class TooltipPositionAdapter(
    private var context: Context,
    var listener: PositionListener,
    private var selectedPosition: String?,
    var smartTipEnablePosition: HashMap<String, Boolean>,
    var smartTipEnabled: Boolean = false,
    var itemsEnabled: Boolean = true
) : RecyclerView.Adapter<TooltipPositionAdapter.PositionViewHolder>() {

    /**
     * The row order is fixed here, so adapter position 0 is always "left" and position 3 is
     * "bottom".
     */
    private val positions = arrayOf("left", "right", "top", "bottom")

    fun updateItemsEnabled(enabled: Boolean) {
        itemsEnabled = enabled
        notifyDataSetChanged()
    }

    class PositionViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val container: LinearLayout = itemView.findViewById(R.id.viewContainer)
        val titleView: AppCompatTextView = itemView.findViewById(R.id.tv_tooltipPositionTitle)
        val pinImage = itemView.findViewById<AppCompatImageView>(R.id.pinTooltipPosition)
        val positionImage = itemView.findViewById<AppCompatImageView>(R.id.viewTooltipPosition)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PositionViewHolder {
        val view =
            LayoutInflater.from(parent.context).inflate(R.layout.icsdk_tooltip_position_view, parent, false)
        return PositionViewHolder(view)
    }

    /**
     * Views are recycled, so every bind first resets the icon and hides the pin before applying
     * this row's state.
     */
    override fun onBindViewHolder(holder: PositionViewHolder, position: Int) {
        val positionValue = positions[position]
        holder.positionImage.setImageResource(R.drawable.ic_icsdk_smarttip_title_popup)
        holder.pinImage.visibility = View.GONE

        // Each value shows the drawable named for the opposite side; for example, "top" uses the
        // popup_bottom image.
        when (positionValue) {
            "top" -> {
                holder.positionImage.setImageResource(R.drawable.ic_icsdk_smarttip_title_popup_bottom)
                holder.titleView.text = context.getString(R.string.icsdk_postion_top)
            }
            "bottom" -> {
                holder.positionImage.setImageResource(R.drawable.ic_icsdk_smarttip_title_popup_top)
                holder.titleView.text = context.getString(R.string.icsdk_postion_bottom)
            }
            "left" -> {
                holder.positionImage.setImageResource(R.drawable.ic_icsdk_smarttip_title_popup_right)
                holder.titleView.text =  context.getString(R.string.icsdk_postion_left)
            }
            "right" -> {
                holder.positionImage.setImageResource(R.drawable.ic_icsdk_smarttip_title_popup_left)
                holder.titleView.text = context.getString(R.string.icsdk_postion_right)
            }
        }

        // With smart tips on, the icon is always white and the container tint carries the state;
        // with them off, only the icon tint shows the selection.
        if (smartTipEnabled) {
            holder.positionImage.setColorFilter(
                ContextCompat.getColor(context, R.color.white),
                PorterDuff.Mode.SRC_IN
            )
            // Selection is checked first, so a selected position gets the primary tint even when
            // the enable map or itemsEnabled would mark it disabled.
            holder.container.background = if (selectedPosition == positionValue) {
                SdkUiHelper.getTintedDrawable(
                    context,
                    R.drawable.ipsdk_rounded_corner__background_gray,
                    R.color.ilsdk_colorPrimary
                )
            } else if (smartTipEnablePosition[positionValue] == true && itemsEnabled) {
                SdkUiHelper.getTintedDrawable(
                    context,
                    R.drawable.ipsdk_rounded_corner__background_gray,
                    R.color.ilsdk_icon_inactive_color
                )
            } else {
                SdkUiHelper.getTintedDrawable(
                    context,
                    R.drawable.ipsdk_rounded_corner__background_gray,
                    R.color.ilsdk_separator_color
                )
            }
        } else {
            if (selectedPosition == positionValue) {
                holder.positionImage.setColorFilter(
                    ContextCompat.getColor(context, R.color.ilsdk_colorPrimary),
                    PorterDuff.Mode.SRC_IN
                )
            } else {
                holder.positionImage.setColorFilter(
                    ContextCompat.getColor(context, R.color.ilsdk_icon_inactive_color),
                    PorterDuff.Mode.SRC_IN
                )
            }
        }

        // A row counts as enabled only when its key maps to true and itemsEnabled holds; a key
        // missing from the map is treated as disabled.
        if (smartTipEnablePosition[positionValue] == true && itemsEnabled) {
            holder.itemView.isEnabled = true
            holder.itemView.isClickable = false
            holder.positionImage.alpha = 1f
        } else {
            holder.itemView.isEnabled = false
            holder.itemView.isClickable = false
            // Disabled rows are dimmed to 30% opacity; the enabled branch restores the icon to
            // full opacity.
            holder.positionImage.alpha = 0.3f
            holder.pinImage.alpha = 0.3f
        }

            // A fresh listener is attached on each bind and captures this row's value, so a
            // recycled view reports the position it currently shows.
            holder.itemView.setOnClickListener {
                selectedPosition = positionValue
                listener.onPositionSelected(positionValue)
                // The whole list is refreshed, not just this item, because the previously selected
                // row must also lose its highlight.
                notifyDataSetChanged()
            }
    }

    /**
     * This is always four, the length of the fixed positions array.
     */
    override fun getItemCount(): Int {
        return positions.size
    }


    interface PositionListener {
        fun onPositionSelected(position: String?)
    }
}
