/*
 * Shows a row of round color swatches and keeps track of one selected color. Each bind rebuilds
 * the swatch inside the holder's outer view. It draws a filled oval, and the row whose color
 * equals selectedColor gets a smaller swatch inside a ring of the same color over the background
 * color. A tap reports the color through OnColorSelectedListener, stores it as selectedColor and
 * redraws every row so the ring moves. Selection is matched by color value, so duplicate entries
 * in colors are ringed together.
 */
package GarroNia.OPEN_BRACE

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import org.zenvenix.creator.R

class ColorAdapter(mContext: Context, backColor: Int, colors: IntArray) :
    RecyclerView.Adapter<ColorAdapter.ColorViewHolder>() {
    private val colors : IntArray
    private val context: Context
    private val inflater: LayoutInflater
    private var selectedColor = 0
    private var listener: OnColorSelectedListener? = null
    /**
     * Holds a color resource id, not an ARGB value, because it is later resolved with getColor; a
     * nonzero backColor must therefore be a resource id too, and 0 keeps the transparent default.
     */
    private var backgroundColor = R.color.ipsdk_color_transparent

    init {
        this.context = mContext
        if(backColor != 0){
            backgroundColor = backColor
        }
        this.colors = colors
        // Starting selection: only a swatch whose ARGB value equals this red gets the ring until
        // another color is chosen.
        selectedColor = Color.parseColor("#FF0000")
        inflater = mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
    }


    override fun getItemCount(): Int {
        return colors.size
    }



    /**
     * Only stores the value; rows already on screen keep their look until they are bound again.
     */
    fun setSelectedColor(selectedColor: Int) {
        this.selectedColor = selectedColor
    }

    fun setOnColorSelectedListener(listener: OnColorSelectedListener?) {
        this.listener = listener
    }

    interface OnColorSelectedListener {
        fun onColorSelected(color: Int)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ColorViewHolder {

        val view = inflater.inflate(R.layout.color_item_layout, parent, false)
        return ColorViewHolder(view)
    }

    override fun onBindViewHolder(holder: ColorViewHolder, @SuppressLint("RecyclerView") position: Int) {

        val drawable = GradientDrawable()
        drawable.setColor(colors[position])
        drawable.shape = GradientDrawable.OVAL
        // Holders are recycled, so the old swatch and ring from a previous position are removed
        // before this one is drawn.
        holder.outerView.removeAllViews()
        holder.outerView.background = null

        holder.outerView.gravity = Gravity.CENTER
        val layoutParams = FrameLayout.LayoutParams(SdkUiHelper.
            toXdpiPixels(context, 45), SdkUiHelper.toXdpiPixels(context, 45))
        holder.outerView.layoutParams = layoutParams
        val view = LinearLayout(context)

        var swatchLayoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        )
        view.background = drawable
        // Half the side length rounds the card into a circle; for example, a 90-pixel side gives a
        // radius of 45.
        holder.cardView.radius = layoutParams.height/2f
        if (selectedColor == colors[position]) {
            val drawable = GradientDrawable()
            drawable.setStroke(4, colors[position])
            drawable.shape = GradientDrawable.OVAL
            // The ring's fill comes from the background resource, while its 4-pixel stroke uses
            // the swatch's own color.
            drawable.setColor(context.resources.getColor(backgroundColor))
            holder.outerView.background = drawable
            // Shrinking the inner swatch from 45 to 40 units leaves a band around it where the
            // ring shows.
            swatchLayoutParams = FrameLayout.LayoutParams(SdkUiHelper.
                toXdpiPixels(context, 40), SdkUiHelper.toXdpiPixels(context, 40))
        }

        view.layoutParams = swatchLayoutParams
        holder.outerView.addView(view)
        holder.cardView.elevation = 10f
        holder.itemView.setOnClickListener {
            listener?.onColorSelected(colors[position])
            selectedColor = colors[position]
            // A full refresh is needed because the previously selected row must lose its ring as
            // well.
            notifyDataSetChanged()
        }


    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    fun reset() {}

    inner class ColorViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var outerView: LinearLayout
        var cardView: CardView

        init {
            // The item layout must hold a LinearLayout with id outer_view and a CardView with id
            // cv_colorItem, since binding uses both.
            outerView = itemView.findViewById(R.id.outer_view)

            cardView = itemView.findViewById(R.id.cv_colorItem)
        }
    }
}
