/*
 * Keeps a title counter in step with each edit: it writes the length plus a fixed "/250" suffix
 * and recolors the counter against Constants.MAX_250. After that,
 * SmartTipStepFragment.updateOkButtonState receives the OK button, checkbox and current text, so
 * the button state follows every keystroke.
 */
package GarroNia.OPEN_BRACE

import android.text.Editable
import android.text.TextWatcher
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatTextView

class TitleCountWatcher(private var view: AppCompatTextView,
                        private var fragment: SmartTipStepFragment,
                        private var editText: AppCompatEditText,
                        private var okButton: AppCompatTextView,
                        private var checkBox: AppCompatCheckBox) : TextWatcher {
    override fun beforeTextChanged(charSequence: CharSequence?, i: Int, i1: Int, i2: Int) {
    }

    override fun onTextChanged(charSequence: CharSequence?, i: Int, i1: Int, i2: Int) {
        val length = charSequence?.length
        view.text = "$length" + "/250"
        SdkUiHelper.updateCounterColor(fragment.getFragmentContext(), editText.text.toString(), view, Constants.MAX_250)
        // Runs after the counter update, and both steps read the edit text's current content
        // rather than the charSequence argument.
        SmartTipStepFragment.updateOkButtonState(fragment, okButton, checkBox, editText.text.toString())
    }

    override fun afterTextChanged(editable: Editable?) {}
}
