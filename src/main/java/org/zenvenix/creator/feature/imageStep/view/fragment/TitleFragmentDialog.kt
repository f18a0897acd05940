/*
 * A full-screen translucent dialog lets the user edit a title, shows a live character count, picks
 * a text colour, and returns title and colour through OnTitleSaveListener. configure must run
 * before the dialog is created, because onCreateDialog reads title and color to fill the text
 * field. Creating the dialog also opens the colour picker as a child fragment, and each pick comes
 * back through onColorSelected. The text watcher keeps title and the counter current, and Save
 * calls the listener only when title is non-empty.
 */
package org.zenvenix.creator.feature.imageStep.view.fragment

import GarroNia.OPEN_BRACE.Constants
import GarroNia.OPEN_BRACE.SdkUiHelper

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.text.Selection
import android.text.Spannable
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.view.View.OnClickListener
import android.view.WindowManager
import android.widget.Toast

import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.DialogFragment

import org.zenvenix.creator.R

class TitleFragmentDialog : DialogFragment(), OnClickListener, ColorBottomSheetDialog.ColorSelectCallback {

	private var editText: AppCompatEditText? = null
	private var countView: AppCompatTextView? = null
	private var toolbar: Toolbar? = null
	private var closeIcon: AppCompatImageView? = null
	private var saveIcon: AppCompatImageView? = null
	private var colorIcon: AppCompatImageView? = null
	private var activityContext: Context? = null

	private var title: String? = null
	private var color = 0

	private var listener: OnTitleSaveListener? = null

	private val colorHexes = arrayOf(
		"#FFFFFF", "#63469C", "#FF0000", "#3B93C3",
		"#0000FF", "#ACC647", "#FF6D41", "#1AB13F"
	)

	/**
	 * Looks for an exact, case-sensitive match in colorHexes and falls back to 0 for null or
	 * unknown values. For example, "#FF0000" gives 2 and "#ff0000" gives 0.
	 */
	private fun findColorIndex(color: String?): Int {
		for (i in colorHexes.indices) {
			if (colorHexes[i] == color) {
				return i
			}
		}
		return 0
	}

	/**
	 * Storing the value here means a later Save reports the colour the user sees.
	 */
	private fun applySelectedColor(color: Int) {
		this.color = color
		editText?.setTextColor(color)
	}

	/**
	 * The palette comes from a resource array and the current color is passed in. activityContext
	 * is set in onCreateDialog, so this must not run before it. Each call adds a back-stack entry,
	 * and Back pops the picker.
	 */
	private fun showColorPicker() {
		val colorDialogFragment = ColorBottomSheetDialog()
		colorDialogFragment.configure(
			color,
			R.color.black,
			activityContext!!.resources.getIntArray(R.array.image_step_title_color_array),
			this
		)
		childFragmentManager.beginTransaction().apply {
			replace(R.id.fl_imageEditor_color, colorDialogFragment, "ColorBottomSheetDialog")
			addToBackStack(null)
			commit()
		}
	}

	private fun showToast(msg: String?) {
		Toast.makeText(requireActivity(), msg, Toast.LENGTH_LONG).show()
	}

	interface OnTitleSaveListener {
		fun onTitleSave(title: String?, color: Int)
	}

	override fun onColorSelected(color: Int) {
		applySelectedColor(color)
	}

	/**
	 * onCreateDialog reads these fields, so they must be set before the dialog is shown.
	 */
	fun configure(title: String?, color: Int, listener: OnTitleSaveListener?) {
		this.title = title
		this.color = color
		this.listener = listener
	}


	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)

	}

	override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
		activityContext = requireActivity()
		val view = requireActivity().layoutInflater.inflate(R.layout.layout_ipsdk_title, null)
		val dialog: Dialog
		dialog = Dialog(requireActivity(), android.R.style.Theme_Translucent_NoTitleBar)
		dialog.window!!.apply {
			setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
			val backgroundColor = ColorDrawable(Color.BLACK)
			// An alpha of 130 out of 255 gives a partly transparent black backdrop.
			backgroundColor.alpha = 130
			setBackgroundDrawable(backgroundColor)
			setContentView(view)
		}


		editText = view.findViewById(R.id.et_title)
		countView = view.findViewById(R.id.text_count)
		toolbar = view.findViewById(R.id.toolbar)
		closeIcon = view.findViewById(R.id.iv_title_close)
		saveIcon = view.findViewById(R.id.iv_title_save)
		colorIcon = view.findViewById(R.id.iv_title_color)

		saveIcon?.setOnClickListener(this)
		closeIcon?.setOnClickListener(this)
		colorIcon?.setOnClickListener(this)

		editText?.let {
			val filterChain = SdkUiHelper.createInputFilter(it)

			val lengthFilter = InputFilter.LengthFilter(Constants.MAX_100)

			// Input passes the SdkUiHelper filter first, then is cut to Constants.MAX_100
			// characters.
			it.filters = arrayOf(filterChain, lengthFilter)
		}

		// An empty title is replaced by the hint string as real text, so title becomes non-empty
		// and Save would accept it unchanged.
		if (title == "") {
			title = getString(R.string.ipsdk_taphere_hint)
			editText?.setText(title)
			editText?.let {
				val cursorPosition = it.length()
				val editable = it.text
				Selection.setSelection(editable as Spannable?, cursorPosition)

			}
		} else {
			editText?.setText(title)
			editText?.setSelection(editText?.text.toString().length)
		}

		// A color of 0 keeps the layout's own text colour.
		if (color != 0) {
			editText?.setTextColor(color)
		}

		// The first count uses the trimmed length, but afterTextChanged counts the raw text. For "
		// ab", that shows 2/100 at first and 4/100 after any edit.
		countView?.text = editText?.text.toString().trim().length.toString() + "/100"
		editText?.addTextChangedListener(textWatcher)

		// The size and gravity are set on the window's attributes after the content view, so the
		// dialog fills the screen.
		val window = dialog.window
		val layoutParams = window?.attributes
		layoutParams?.width = WindowManager.LayoutParams.MATCH_PARENT
		layoutParams?.height = WindowManager.LayoutParams.MATCH_PARENT
		layoutParams?.gravity = Gravity.CENTER
		// The picker opens as soon as the dialog is built, without waiting for the colour icon.
		showColorPicker()
		return dialog
	}

	/**
	 * Clicks are routed by comparing the clicked view with each stored icon reference.
	 */
	override fun onClick(view: View) {
		if (view == closeIcon) {
			dismiss()
		} else if (view == saveIcon) {
			// title is stored trimmed, so whitespace-only input counts as empty and shows the
			// required-title toast.
			if (!title.isNullOrEmpty()) {
				listener?.onTitleSave(title, color)
				dismiss()
			} else {
				showToast(getString(R.string.msg_required_title))
			}

		} else if (view == colorIcon) {
			showColorPicker()

		}
	}

	override fun onStop() {
		super.onStop()
	}

	override fun onDestroyView() {
		super.onDestroyView()
	}


	var textWatcher: TextWatcher = object : TextWatcher {
		override fun beforeTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) {
			countView?.text = StringBuilder().append(editText?.text?.length).append(resources.getString(R.string.ipsdk_slash_100)).toString()
		}

		override fun onTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) {
			// The counter turns to the error colour once the trimmed text reaches
			// Constants.MAX_100.
			if (charSequence.toString().trim().length >= Constants.MAX_100) {
				countView?.setTextColor(resources.getColor(R.color.ilsdk_error_color))
			} else {
				countView?.setTextColor(resources.getColor(R.color.white))
			}
		}

		override fun afterTextChanged(s: Editable) {
			countView?.text = s.length.toString() + "/100"
			// title holds the trimmed text and is what Save passes on.
			title = editText?.text.toString().trim()
		}

	}

}
