/*
 * Lists the string entries of R.array.array_delay and shades the row whose text equals the current
 * selection. Clicking a row only calls the registered OnItemClickListener. The highlight moves
 * when the caller passes the new value to setSelectedFrequency, which redraws every row.
 */
package org.zenvenix.creator.feature.postGuide.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import org.zenvenix.creator.R

class ICSDKFrequencyAdapter(
    context: Context)
    : RecyclerView.Adapter<ICSDKFrequencyAdapter.FrequencyViewHolder>() {


    private lateinit var onItemClickListener: OnItemClickListener

    private var selectedFrequency: String? = null

    private var mContext: Context = context

    private var frequencies: Array<String>

    init {
        frequencies = mContext.resources.getStringArray(R.array.array_delay)
    }

    /**
     * Stores the initial selection without notifying the adapter, so rows that are already bound
     * keep their old shading until the next rebind.
     */
    fun setOnItemClickListener(onItemClickListener: OnItemClickListener,s:String?) {
        selectedFrequency=s
        this.onItemClickListener = onItemClickListener
    }

    fun setSelectedFrequency(s: String?){
        selectedFrequency=s
        notifyDataSetChanged()
    }

    class FrequencyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val textView:AppCompatTextView =itemView.findViewById(R.id.tv_filterItem)
    }

    interface OnItemClickListener {
        /**
         * Called with the clicked frequency
         */
        fun onFrequencySelected(frequency: String)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FrequencyViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.icsdk_frequency_item, parent, false)
        return FrequencyViewHolder(view)
    }

    override fun onBindViewHolder(holder: FrequencyViewHolder, position: Int) {
        val frequency = frequencies[position]
        holder.textView.text = frequency


        // Both branches set a background because holders are recycled and would otherwise keep a
        // previous row's shade. A null selection matches no entry, so every row stays white. If
        // the selection equals the entry at position 2, only that row is shaded.
        if (selectedFrequency == frequency) {
            holder.textView.setBackgroundColor(ContextCompat.getColor(this.mContext, R.color.divider_shade))
        } else {
            holder.textView.setBackgroundColor(ContextCompat.getColor(this.mContext,R.color.white))
        }

        // onItemClickListener is lateinit, so a click before setOnItemClickListener throws.
        holder.itemView.setOnClickListener {
            onItemClickListener.onFrequencySelected(frequency)
        }
    }

    override fun getItemCount(): Int {
        return frequencies.size
    }


}
