/*
 * On each edit, writes the current character count followed by a string resource into the counter
 * view. It then has SdkUiHelper recolor the counter against Constants.MAX_250, using the edit
 * text's current content.
 */
package GarroNia.OPEN_BRACE

import android.text.Editable
import android.text.TextWatcher
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatTextView
import org.zenvenix.creator.R

class CountWatcher(private var view: AppCompatTextView,
                   private var fragment: SmartTipStepFragment,
                   private var editText: AppCompatEditText) : TextWatcher {
    override fun beforeTextChanged(charSequence: CharSequence?, i: Int, i1: Int, i2: Int) {
    }

    override fun onTextChanged(charSequence: CharSequence?, i: Int, i1: Int, i2: Int) {
        val length = charSequence?.toString()?.length?.toString()
        view.text = length + fragment.getString(R.string.ipsdk_slash_250)
        SdkUiHelper.updateCounterColor(fragment.getFragmentContext(), editText.text.toString(), view, Constants.MAX_250)
    }

    override fun afterTextChanged(editable: Editable?) {}
}
