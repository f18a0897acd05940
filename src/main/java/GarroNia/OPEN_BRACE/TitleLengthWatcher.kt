/*
 * Keeps a title field's character counter current: on each text change it writes the length over
 * 100 into the counter view and asks SdkUiHelper to recolor it against Constants.MAX_100.
 */
package GarroNia.OPEN_BRACE

import android.text.Editable
import android.text.TextWatcher
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatTextView
import java.util.concurrent.atomic.AtomicReference

class TitleLengthWatcher(
    private val counterView: AtomicReference<AppCompatTextView?>,
    private val fragment: EditMessageStepFragment,
    private val editText: AtomicReference<AppCompatEditText?>
) : TextWatcher {

    override fun afterTextChanged(count: Editable?) {
        // no impl
    }

    override fun beforeTextChanged(text: CharSequence?, start: Int, before: Int, count: Int) {
        // no impl
    }

    override fun onTextChanged(text: CharSequence?, start: Int, before: Int, count: Int) {
        // Both AtomicReferences must hold views before text changes, since each !! throws on null;
        // a null text prints as "null/100".
        counterView.get()!!.text = "${text?.length}/100"
        // The color is computed from the edit text's current content, not from the text argument.
        SdkUiHelper.updateCounterColor(
            fragment.hostContext,
            editText.get()!!.text.toString(),
            counterView.get()!!,
            Constants.MAX_100
        )
    }
}
