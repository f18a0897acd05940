/*
 * Shows a bottom sheet of edit, delete and publish actions for one CategoryData entry, choosing
 * which actions appear from that entry's flags and the user's role. newInstance packs the index,
 * list and user into arguments, and setupDialog unpacks them, sets up the buttons and stores the
 * index and list in one shared result Intent. Each button adds a type code to that Intent, passes
 * it to the target fragment's onActivityResult with result code 1, and dismisses the sheet.
 */
package GarroNia.OPEN_BRACE

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import androidx.appcompat.widget.AppCompatTextView
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import org.zenvenix.creator.R
import org.zenvenix.creator.restapi.model.CategoryData
import org.zenvenix.creator.restapi.model.User

class CategoryBottomSheet : BottomSheetDialogFragment() {
    private lateinit var mCategoryDataList: ArrayList<CategoryData>
    private var position: Int = 0
    /**
     * Shared by all three click handlers and getResultIntent; setupDialog adds the position and
     * list extras, so they are present before any click.
     */
    private val resultIntent = Intent()
    private lateinit var mUser: User

    companion object CategoryBottomSheetFactory {
        /**
         * setupDialog reads these three keys back with !!, so the sheet must be built here or it
         * throws on a missing argument or user.
         */
        fun newInstance(
            position: Int,
            categoryDataList: ArrayList<CategoryData>,
            user: User
        ): CategoryBottomSheet {
            val fragment = CategoryBottomSheet()

            val bundle = Bundle()
            bundle.putInt("position", position)
            bundle.putSerializable("category_list", categoryDataList)
            bundle.putParcelable("user", user)
            fragment.arguments = bundle

            return fragment
        }
    }

    /**
     * Published "1" hides edit and delete, and any value other than "1" or "0" leaves the layout
     * defaults. Example: is_published "0", has_child "1", role "owner" gives edit, delete and
     * publish visible; for a non-owner only edit is visible, delete is gone, and publish is left
     * as the layout sets it.
     */
    private fun updateButtons(view: View) {
        when {
            mCategoryDataList[position].is_published == "1" -> {
                view.findViewById<AppCompatTextView>(R.id.button_edit)?.visibility = View.GONE
                view.findViewById<AppCompatTextView>(R.id.button_delete)?.visibility = View.GONE
            }
            mCategoryDataList[position].is_published == "0" -> {
                view.findViewById<AppCompatTextView>(R.id.button_edit)?.visibility = View.VISIBLE
                when {
                    mCategoryDataList[position].has_tour == "1" || mCategoryDataList[position].has_child == "1" -> {
                        if (mUser.role == "owner"){
                            view.findViewById<AppCompatTextView>(R.id.button_delete)?.visibility = View.VISIBLE
                            view.findViewById<AppCompatTextView>(R.id.button_publish)?.visibility = View.VISIBLE
                        }
                    }
                }
                // This runs after the nested check and decides delete's visibility by role alone.
                if (mUser.role == "owner") {
                    view.findViewById<AppCompatTextView>(R.id.button_delete)?.visibility = View.VISIBLE
                } else {
                    view.findViewById<AppCompatTextView>(R.id.button_delete)?.visibility = View.GONE
                }

            }
        }

        // Listeners are attached whatever the visibility; a gone button simply cannot be tapped.
        view.findViewById<AppCompatTextView>(R.id.button_edit)?.setOnClickListener {
            onEditClicked(it)
        }

        view.findViewById<AppCompatTextView>(R.id.button_delete)?.setOnClickListener {
            onDeleteClicked(it)
        }

        view.findViewById<AppCompatTextView>(R.id.button_publish)?.setOnClickListener {
            onPublishClicked(it)
        }
    }



    private fun onEditClicked(view: View){
        // The type codes are 4 edit, 3 delete and 2 publish. With no target fragment nothing is
        // delivered, but the sheet still closes.
        resultIntent.putExtra("type", 4)
        targetFragment?.onActivityResult(targetRequestCode, 1, resultIntent)
        this.dismiss()
    }

    private fun onDeleteClicked(view: View){
        resultIntent.putExtra("type", 3)
        targetFragment?.onActivityResult(targetRequestCode, 1, resultIntent)
        this.dismiss()
    }

    private fun onPublishClicked(view: View){
        resultIntent.putExtra("type", 2)
        targetFragment?.onActivityResult(targetRequestCode, 1, resultIntent)
        this.dismiss()
    }

    fun getResultIntent(): Intent {
        return resultIntent
    }

    override fun setupDialog(dialog: Dialog, style: Int) {
        val inflatedView = View.inflate(context, R.layout.ipsdk_category_bottomsheet_layout, null)
        dialog.setContentView(inflatedView)

        // Rounds the sheet by giving the material bottom sheet container a drawable background;
        // the cast requires that container to be a FrameLayout.
        dialog.window?.let {
            (it.findViewById<View>(R.id.design_bottom_sheet)
                    as FrameLayout).setBackgroundResource(R.drawable.ip_sdk_bottom_sheet_rounded_corner)
        }


        position = arguments!!.getInt("position")
        mCategoryDataList = arguments!!.getSerializable("category_list") as ArrayList<CategoryData>
        mUser = arguments!!.getParcelable<User>("user")!!

        updateButtons(inflatedView)

        resultIntent.putExtra("position", position)
        resultIntent.putExtra("category_list", mCategoryDataList)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
    }

    /**
     * Lazy findViewById cache keyed by id. onDestroyView clears it so views from a destroyed
     * layout are not returned.
     */
    val viewCache: MutableMap<Int, View> = LinkedHashMap<Int, View>()
    fun clearViewCache() {
        viewCache.clear()
    }

    fun findCachedView(id: Int): View? {
        var view = viewCache[id]
        if (view == null) {
            view = getView()?.findViewById(id)
            if (view != null) {
                viewCache[id] = view
            }
        }
        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()

        clearViewCache()
    }

}
