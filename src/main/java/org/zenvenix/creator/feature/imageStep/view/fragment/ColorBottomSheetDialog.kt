/*
 * Fragment that shows a row of colors and reports the chosen one through ColorSelectCallback.
 * configure must be called before the view is created: it supplies the colors, the background
 * resource, the initial selection and the callback. If it was not called, onCreateView pops the
 * back stack and returns no view. Each tap in the list is stored and reported to the callback at
 * once, and Done reports the stored color again.
 */
package org.zenvenix.creator.feature.imageStep.view.fragment

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import GarroNia.OPEN_BRACE.ColorAdapter
import org.zenvenix.creator.R

class ColorBottomSheetDialog : Fragment(), View.OnClickListener {

  private var selectedColor: Int = 0
  private var callback: ColorSelectCallback? = null
  private var context: Context? = null
  private var doneButton: AppCompatTextView? = null
  private var colorList: RecyclerView? = null
  private var backgroundColorRes: Int = 0
  private lateinit var colors: IntArray
  private val colorHexes = arrayOf("#FFFFFF", "#63469C", "#FF0000",
      "#3B93C3", "#0000FF",
      "#ACC647", "#FF6D41", "#1AB13F")

  /**
   * The callback must be non-null, because both the list tap and Done dereference it with !!.
   */
  fun configure(
    selected: Int,
    backgroundColorRes: Int,
    colors: IntArray,
    callback: ColorSelectCallback?
  ) {
    this.selectedColor = selected
    this.callback = callback
    this.backgroundColorRes = backgroundColorRes
    this.colors = colors
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)
  }

  override fun onCreateView(
    inflater: LayoutInflater,
    container: ViewGroup?,
    savedInstanceState: Bundle?
  ): View? {
    // colors is only set by configure, so this detects a fragment created without it.
    if (!::colors.isInitialized) {
      parentFragmentManager.popBackStack()
      return null
    }
    context = requireActivity()
    val view = inflater.inflate(R.layout.layout_color_bottom_sheet, null)
    doneButton = view.findViewById(R.id.tv_done)
    colorList = view.findViewById(R.id.rv_colors)
    doneButton?.setOnClickListener(this)
    setupColorList()
    return view
  }

  override fun onClick(v: View) {
    if (v === doneButton) {
      // Re-sends the last color, which is either the configured initial value or the latest tap.
      callback!!.onColorSelected(selectedColor)
    }
  }

  override fun onStop() {
    super.onStop()
  }

  private fun setupColorList() {
    val colorListener = object : ColorAdapter.OnColorSelectedListener {
      override fun onColorSelected(color: Int) {
        // Stored first so that a later Done reports this same color.
        selectedColor = color
        callback!!.onColorSelected(selectedColor)
      }
    }
    // context is set in onCreateView before this runs, so the list is always built on that path.
    context?.let { ctx ->
      val adapter = ColorAdapter(ctx, backgroundColorRes, colors)
      val manager = LinearLayoutManager(ctx, LinearLayoutManager.HORIZONTAL, false)
      adapter.setOnColorSelectedListener(colorListener)
      colorList?.adapter = adapter
      adapter.setSelectedColor(selectedColor)
      colorList?.layoutManager = manager
    }
  }

  interface ColorSelectCallback {
    fun onColorSelected(color: Int)
  }

  /**
   * Maps view IDs to views found in the current view hierarchy.
   */
  val viewCache: MutableMap<Int, View> = mutableMapOf()

  fun clearViewCache() {
    viewCache.clear()
  }

  fun getCachedView(id: Int): View? {
    // A cached entry is returned first; on a miss the view is looked up and cached only if it
    // exists.
    return viewCache[id] ?: getView()?.findViewById<View>(id)?.also {
      viewCache[id] = it
    }
  }

  override fun onDestroyView() {
    super.onDestroyView()
    // Cleared here so that views from a destroyed hierarchy are never returned after the view is
    // recreated.
    clearViewCache()
  }
}
