/*
 * Shows a row of image thumbnails with one highlighted, and lets the user select or drag them. A
 * touch on a row records that row's position and holder, then feeds a GestureDetector whose
 * GestureDetectorAdapter calls back onSingleTap or onLongPress. A tap reports the selection to
 * galleryListener, and a long press asks dragListener to drag the recorded holder. moveItem
 * reorders the list during a drag and reports both the move and the new selection. setImages keeps
 * the caller's list, and getImages returns the same reference, so changes made through either show
 * in both.
 */
package GarroNia.OPEN_BRACE

import android.content.Context
import android.graphics.Color
import android.net.Uri
import android.view.GestureDetector
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import java.io.File
import java.util.Collections
import org.zenvenix.creator.R
import org.zenvenix.creator.restapi.model.ImageItemData

class ImageGalleryAdapter
    (private val context: Context, private val dragListener: DragListener, private val galleryListener: GalleryFragmentListener) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>(),
    GestureDetectorAdapter.GestureEventListener {
    private var gestureDetector: GestureDetector? = null
    private var images = ArrayList<ImageItemData>()
    private val inflater: LayoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
    private var fromPosition = 0
    private var toPosition = 0
    // Index of the highlighted thumbnail. Touches, moveItem and setSelectedPosition update it, and
    // onBindViewHolder compares each row against it.
    private var selectedPosition = 0
    // Set on each touch so onLongPress can hand the pressed row to dragListener. Because it is
    // lateinit, a row must be touched before a long press is handled.
    private lateinit var viewHolder: ThumbnailViewHolder

    init {
        this.gestureDetector = GestureDetector(context, GestureDetectorAdapter(this))
    }

    // Appends and notifies only the new range. For 3 existing and 2 new items, the insert starts
    // at 5 − 2 = 3 with a count of 2.
    fun addImages(items: ArrayList<ImageItemData>) {
        if (items.isNotEmpty()) {
            images.addAll(items)
            notifyItemRangeInserted(images.size - items.size, items.size)
        }
    }

    // An empty list leaves the current images in place rather than clearing the gallery.
    fun setImages(items: ArrayList<ImageItemData>) {
        if (items.isNotEmpty()) {
            images = items
            notifyDataSetChanged()
        }
    }

    // index must lie in 0..size, as ArrayList.addAll(index, items) requires.
    fun insertImages(index: Int, items: ArrayList<ImageItemData>) {
        if (items.isNotEmpty()) {
            images.addAll(index, items)
            notifyDataSetChanged()
        }
    }


    fun getImages(): ArrayList<ImageItemData> {
        return images
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val rowView = inflater.inflate(R.layout.ipsdk_gallery_thumbnail_layout, parent, false)
        return ThumbnailViewHolder(rowView)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, pos: Int) {
        holder as ThumbnailViewHolder

        // Uses layoutPosition rather than pos, and the touch listener captures it. The label is
        // 1-based, so position 0 shows 1.
        val holderPos = holder.layoutPosition
        val data = images[holderPos]

        // Only the path part of the parsed URI is used, so both a plain file path and a file URI
        // yield a File. If there is no path, nothing is loaded.
        Uri.parse(data.imagePath).let {

            holder.sliderPic?.run {
                it.path?.let { path -> ImageLoader.load(this@ImageGalleryAdapter.context, this, File(path)) }
            }

        }

        if (selectedPosition == holderPos) {
            holder.borderLayout?.setBackgroundResource(R.drawable.ipsdk_selected_thumbnail_background)

        } else {
            // The border is cleared explicitly because a recycled holder may still carry the
            // selected background.
            holder.borderLayout?.background = null

        }
        holder.countText?.text = (holderPos + 1).toString()
        if (data.isEdited) holder.editedTick?.visibility = View.VISIBLE
        else holder.editedTick?.visibility = View.GONE

        if (data.isImageUploading) holder.progressBar?.visibility = View.VISIBLE
        else holder.progressBar?.visibility = View.GONE


        // Returning true consumes every touch, so the GestureDetector sees the whole event
        // sequence. Position and holder are recorded before it can fire a callback.
        holder.itemView.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(v: View?, event: MotionEvent?): Boolean {
                selectedPosition = holderPos
                viewHolder = holder
                gestureDetector?.onTouchEvent(event)
                return true
            }
        })

    }

    override fun getItemCount(): Int {
        return images.size
    }

    // Reports the position recorded by the last touch, then rebinds all rows so the highlight
    // moves.
    override fun onSingleTap() {
        galleryListener.onImageSelected(selectedPosition)
        notifyDataSetChanged()
    }

    override fun onDoubleTap() {

    }

    override fun onLongPress() {
        this.dragListener.onDragRequested(viewHolder)
    }


    // Colours the whole row rather than borderLayout, so onBindViewHolder does not undo it.
    fun onItemSelected(holder: ThumbnailViewHolder) {
        holder.rowView.setBackgroundColor(Color.WHITE)
        notifyDataSetChanged()
    }

    fun onItemDeselected(holder: ThumbnailViewHolder) {
        holder.rowView.setBackgroundColor(Color.GRAY)
    }

    fun setSelectedPosition(position: Int) {
        selectedPosition = position
        notifyDataSetChanged()
    }

    fun removeImage(position: Int) {
        images.removeAt(position)
        notifyDataSetChanged()
    }

    fun addImage(imageItem: ImageItemData, position: Int) {
        images.add(position, imageItem)
        notifyDataSetChanged()
    }


    // Moves the item one step at a time with adjacent swaps, so every item between the two
    // positions shifts by one. Moving 1 to 3 in [A,B,C,D] swaps 1↔2 and then 2↔3, giving
    // [A,C,D,B]. Moving 3 to 1 gives [A,D,B,C].
    fun moveItem(fromPosition: Int, toPosition: Int) {


        if (fromPosition < toPosition) {
            for (i in fromPosition until toPosition) {
                Collections.swap(images, i, i + 1)
            }
        } else {
            for (i in fromPosition downTo toPosition + 1) {
                Collections.swap(images, i, i - 1)
            }
        }


        // The moved item becomes the selection. The listener hears of the move before the new
        // selection.
        selectedPosition = toPosition
        this.fromPosition = fromPosition
        this.toPosition = toPosition
        galleryListener.onImageMoved(fromPosition, toPosition)
        galleryListener.onImageSelected(this.toPosition)
        notifyItemMoved(fromPosition, toPosition)


    }

    interface GalleryFragmentListener {
        fun onImageSelected(position: Int)
        fun onImageMoved(from: Int, to: Int)
    }

    interface DragListener {
        fun onDragRequested(holder: ThumbnailViewHolder?)
    }

    // Finds its views once, at creation. An id missing from the inflated layout leaves that field
    // null, and onBindViewHolder reaches these fields only through safe calls.
    class ThumbnailViewHolder(v: View) :
        RecyclerView.ViewHolder(v) {
        var rowView: View = v
        var sliderPic: AppCompatImageView? = null
        var editedTick: AppCompatImageView? = null
        var borderLayout: LinearLayout? = null
        var bottomLayout: ConstraintLayout? = null
        var countText: AppCompatTextView? = null
        var checkIcon: AppCompatImageView? = null
        var progressBar: ProgressBar? = null


        init {
            sliderPic = itemView.findViewById(R.id.image_slider_pic)
            editedTick = itemView.findViewById(R.id.iv_edited_image_tic)
            borderLayout = itemView.findViewById(R.id.ll_border)
            countText = itemView.findViewById(R.id.count_on_image)
            checkIcon = itemView.findViewById(R.id.ic_check)
            bottomLayout = itemView.findViewById(R.id.bottom_recycler_view_item_layout)
            progressBar = itemView.findViewById(R.id.pb_item_progress)

        }

    }


}
