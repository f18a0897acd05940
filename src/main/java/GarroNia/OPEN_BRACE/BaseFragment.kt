/*
 * Base for the creator's fragments. It gives no-op hooks for a host to call and view lookup on the
 * root view. Its transaction helpers on the parent fragment manager differ in whether they add or
 * replace, keep a back stack entry, or first clear the stack.
 */
package GarroNia.OPEN_BRACE

import android.view.View
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import org.zenvenix.creator.R

abstract class BaseFragment : Fragment() {

    /** Called by the home dialog when the fragment becomes the visible one again. */
    open fun onLoadData() {}

    /** The back hook the home dialog calls on the editors: they override it to ask before leaving. */
    open fun onBackPressed() {}

    open fun clearViewCache() {}

    /**
     * Searches the root view, so it returns null before a view exists or after it is destroyed.
     */
    open fun findCachedView(viewId: Int): View? = view?.findViewById(viewId)

    open fun getCachedView(id: Int): View? = findCachedView(id)

    fun addFragment(containerId: Int, fragment: Fragment, tag: String) {
        parentFragmentManager.beginTransaction()
            .add(containerId, fragment, tag)
            .addToBackStack(tag)
            .commit()
    }

    fun popAndAddFragment(containerId: Int, fragment: Fragment, tag: String) {
        // The pop is queued ahead of the add's transaction, so the new fragment takes the place of
        // the top entry.
        parentFragmentManager.popBackStack()
        addFragment(containerId, fragment, tag)
    }

    fun replaceFragmentWithBackStack(containerId: Int, fragment: Fragment, tag: String) {
        parentFragmentManager.beginTransaction()
            .replace(containerId, fragment, tag)
            .addToBackStack(tag)
            .commit()
    }

    fun showFragment(containerId: Int, fragment: Fragment) {
        parentFragmentManager.beginTransaction()
            .replace(containerId, fragment)
            .commit()
    }

    fun setContainerFragment(fragment: Fragment, tag: String) {
        // Every back stack entry is dropped first, so back no longer returns to earlier screens.
        parentFragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
        parentFragmentManager.beginTransaction()
            .replace(R.id.container, fragment, tag)
            .commit()
    }

    fun showToast(message: String?) {
        // Nothing is shown while the fragment is detached and context is null.
        context?.let { Toast.makeText(it, message, Toast.LENGTH_SHORT).show() }
    }

    fun showError(message: String?) {
        SdkUiHelper.showMessageDialog(context, message)
    }
}
