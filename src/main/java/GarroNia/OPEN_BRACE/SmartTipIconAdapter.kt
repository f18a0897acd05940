/*
 * Shows a fixed list of five icon names in a RecyclerView, resolving each to a drawable through
 * SdkUiHelper.getDrawableResourceId and loading it with ImageLoader.loadIcon. selectedIcon is
 * seeded from the constructor, where null highlights nothing, and decides which row gets the
 * selected background. A click stores the new name, reports it to the listener, then rebinds every
 * row so the old highlight clears.
 */
package GarroNia.OPEN_BRACE

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.content.Context
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.recyclerview.widget.RecyclerView
import org.zenvenix.creator.R

class SmartTipIconAdapter(
    private val context: Context,
    var onSelectedIcon: OnIconSelectedListener,
    private var selectedIcon: String?
) :
    RecyclerView.Adapter<SmartTipIconAdapter.IconViewHolder>() {

    private var icons: Array<String> = arrayOf("ic_smarttip_1", "ic_smarttip_2", "ic_smarttip_3", "ic_smarttip_4", "ic_smarttip_5") // List of icon names for RecyclerView

    fun interface OnIconSelectedListener {
        fun onIconSelected(icon: String?)
    }

    private fun onIconClick(icon: String, view: View?) {
        selectedIcon = icon // Set the selected icon
        onSelectedIcon.onIconSelected(icon) // Call the interface method
        // A full rebind is needed because the position of the previously selected row is not
        // tracked.
        notifyDataSetChanged()// Notify the adapter to update the selection state
    }

    class IconViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val layout: LinearLayout = itemView.findViewById(R.id.llSmartipIcon)
        val icon: AppCompatImageView = itemView.findViewById(R.id.iv_smarttip_icon)

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): IconViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.icsdk_smarttip_icon_layout, parent, false)
        return IconViewHolder(view)
    }

    override fun onBindViewHolder(holder: IconViewHolder, position: Int) {
        val icon = icons[position]
        val drawableId: Int = SdkUiHelper.getDrawableResourceId(context, icon)
        ImageLoader.loadIcon(context, drawableId, holder.icon) // Load the icon image

        if (selectedIcon == icon) {
            holder.layout.setBackgroundResource(R.drawable.icsdk_drawable_smattip_selected)
        } else {
            // Holders are recycled, so the background must be cleared or a reused row would keep
            // an old highlight.
            holder.layout.background = null
        }

        holder.itemView.setOnClickListener { view: View -> onIconClick(icon, view) }
    }

    override fun getItemCount(): Int {
        return icons.size
    }
}
