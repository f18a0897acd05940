/*
 * Shows a list of ActionModel entries as cards with an image and a label, and highlights the card
 * whose actionName equals selectedActionName. Tapping a card stores its name as the selection,
 * hands the model to listener and rebinds every row so the highlight moves. The type string
 * decides whether the drawable fills the image slot or becomes the view background. The click
 * handler dereferences listener with !!, so it has to be assigned before any card is tapped.
 */
package GarroNia.OPEN_BRACE

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import org.zenvenix.creator.R
import org.zenvenix.creator.restapi.model.ActionModel

class ActionAdapter(
    private val context: Context,
    var actions: List<ActionModel>,
    var type:String) :
    RecyclerView.Adapter<ActionAdapter.ActionViewHolder>() {

    private val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
    /**
     * Starts as "none", so no card is highlighted until a tap, unless an action's actionName is
     * that exact text.
     */
    var selectedActionName: String? = "none"
    var listener: OnActionSelectedListener? = null

    fun reset() {
    }


    override fun getItemCount() =  actions.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ActionViewHolder {
        val rootView = inflater.inflate(R.layout.action_items, parent, false)
        return ActionViewHolder(rootView)
    }

    override fun onBindViewHolder(holder: ActionViewHolder, @SuppressLint("RecyclerView") position: Int) {
        val action = actions[position]
        // Only the exact text "action" uses the image slot; any other type clears the foreground
        // first, so a recycled holder does not keep an earlier drawable.
        if (type=="action") {
            holder.imageView.setImageDrawable(context.resources.getDrawable(action.actionImage))
        } else {
            holder.imageView.setImageDrawable(null)
            holder.imageView.background=context.resources.getDrawable(action.actionImage)
        }
        holder.nameView.text = action.actionLabel

        // Both branches set a color because holders are recycled and would otherwise keep the
        // previous row's highlight.
        if (action.actionName == selectedActionName ) {
            holder.cardView.setCardBackgroundColor(context.getResources().getColor(R.color.ilsdk_colorPrimary))
        } else {
            holder.cardView.setCardBackgroundColor(context.getResources().getColor(R.color.ilsdk_secondary_text_color))
        }

        holder.itemView.setOnClickListener {
            selectedActionName=actions[position].actionName
            listener!!.onActionSelected(actions[position])
            // Rebinding every row lets the previously selected card return to the secondary color.
            notifyDataSetChanged()
        }
    }

    /**
     * Ids equal positions, so an item's id changes whenever the list order changes.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    interface OnActionSelectedListener {
        fun onActionSelected(action: ActionModel?)
    }

    /**
     * Looks up the three child views once, when the holder is created, instead of on every bind.
     */
    class ActionViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var cardView: CardView = itemView.findViewById(R.id.cv_background)
        var imageView: AppCompatImageView = itemView.findViewById(R.id.action_image)
        var nameView: AppCompatTextView = itemView.findViewById(R.id.action_name)

    }
}
