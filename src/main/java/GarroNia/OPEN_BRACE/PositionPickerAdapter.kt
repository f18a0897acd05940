/*
 * Backs a RecyclerView of four tooltip positions, each drawn as a rotated arrow with a pin.
 * onBindViewHolder maps each position to a rotation and label, tints the pin by whether it equals
 * selectedPosition, and dims rows according to enabledPositions. A click records the selection,
 * notifies listener, and rebinds every row so the highlight moves.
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

class PositionPickerAdapter(
    private val context: Context,
    var listener: PositionListener,
    private var selectedPosition: String?,
    var enabledPositions: HashMap<String, Boolean>
) : RecyclerView.Adapter<PositionPickerAdapter.PositionViewHolder>() {

    /**
     * Array order fixes each adapter index, and getItemCount returns its size, four.
     */
    private val positions = arrayOf(
        "left",
        "right",
        "top",
        "bottom"
    )

    interface PositionListener {
        fun onPositionSelected(position: String?)

    }

    class PositionViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val layout: LinearLayout = itemView.findViewById(R.id.llChangePositionView)
        val titleView: AppCompatTextView = itemView.findViewById(R.id.tv_tooltipPositionTitle)
        val pinIcon: AppCompatImageView = itemView.findViewById(R.id.pinTooltipPosition)
        val arrowIcon: AppCompatImageView = itemView.findViewById(R.id.viewTooltipPosition)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PositionViewHolder {
        val view =
            LayoutInflater.from(parent.context)
                .inflate(R.layout.icsdk_tooltip_position_view, parent, false)
        return PositionViewHolder(view)
    }


    private fun onPositionClicked(position: String, view: View) {
        selectedPosition = position
        listener.onPositionSelected(position)
        // Every row is rebound because the previously selected row must lose its primary tint as
        // well.
        notifyDataSetChanged()
    }

    override fun onBindViewHolder(holder: PositionViewHolder, i: Int) {
        var position=positions[i]
        // One layout is rotated clockwise per position: left 0, top 90, right 180, bottom 270
        // degrees.
        when (position) {
            "left" -> {
                holder.layout.rotation = 0F
                holder.titleView.text = context.getString(R.string.icsdk_postion_left)
            }
            "right" -> {
                holder.layout.rotation = 180F
                holder.titleView.text = context.getString(R.string.icsdk_postion_right)
            }
            "top" -> {
                holder.layout.rotation = 90F
                holder.titleView.text = context.getString(R.string.icsdk_postion_top)
            }
            "bottom" -> {
                holder.layout.rotation = 270F
                holder.titleView.text = context.getString(R.string.icsdk_postion_bottom)
            }
        }
        // A null selectedPosition matches no row, so every pin starts inactive.
        if (selectedPosition == position) {
            holder.pinIcon.setColorFilter(
                ContextCompat.getColor(
                    context,
                    R.color.ilsdk_colorPrimary
                ), PorterDuff.Mode.SRC_IN
            )
        } else {
            holder.pinIcon.setColorFilter(
                ContextCompat.getColor(
                    context,
                    R.color.ilsdk_icon_inactive_color
                ), PorterDuff.Mode.SRC_IN
            )
        }
        // A position missing from the map reads as null and is treated exactly like false.
        enabledPositions[position].let { enabled ->
            if (enabled == true) {
                holder.itemView.isEnabled = true
                holder.itemView.isClickable = false
                holder.arrowIcon.alpha = 1f
                holder.pinIcon.alpha = 1f
            } else {
                // A disabled row gets the inactive tint even when it is the selected one,
                // overriding the tint applied above.
                holder.itemView.isEnabled = false
                holder.itemView.isClickable = false
                holder.pinIcon.setColorFilter(
                    ContextCompat.getColor(
                        context,
                        R.color.ilsdk_icon_inactive_color
                    ), PorterDuff.Mode.SRC_IN
                )
                holder.arrowIcon.alpha = 0.3f
                holder.pinIcon.alpha = 0.3f
            }
        }
        // setOnClickListener makes the view clickable again, undoing the isClickable = false
        // above; a disabled row still takes the touch without calling the listener.
        holder.itemView.setOnClickListener {
            onPositionClicked(position, it)
        }

    }

    override fun getItemCount(): Int {
        return positions.size
    }
}
