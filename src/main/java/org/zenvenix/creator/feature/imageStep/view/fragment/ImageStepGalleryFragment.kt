/*
 * Lets a user review the images of an image step as a swipeable pager with a thumbnail strip, then
 * reorder, duplicate, delete, edit or add images and save each one as a tour step. The arguments
 * supply an ImageStepInfo whose image list becomes imageItemList, and both adapters are fed from
 * that list, which is indexed by the pager's current position. Edits and picks change items in
 * that list and start uploads of an edited file and an original file, keyed by the item's
 * hashCode, which fill in stepImageId and stepScreenId when they finish. Saving first checks that
 * no upload is running and offers to drop unedited images. It then uploads the first image that
 * still lacks an id, or posts one StepPostBody per image not yet added, one after another, and
 * closes the gallery after the last one. onCreate must set context and user before onCreateView
 * reads the arguments and binds the views.
 */
package org.zenvenix.creator.feature.imageStep.view.fragment

import GarroNia.OPEN_BRACE.AppUtils
import GarroNia.OPEN_BRACE.BaseFragment
import GarroNia.OPEN_BRACE.Constants
import GarroNia.OPEN_BRACE.Dialogs
import GarroNia.OPEN_BRACE.FilePathResolver
import GarroNia.OPEN_BRACE.ImageGalleryAdapter
import GarroNia.OPEN_BRACE.SdkUiHelper
import GarroNia.OPEN_BRACE.StepCallback
import GarroNia.OPEN_BRACE.StepImageUploadListener
import GarroNia.OPEN_BRACE.TourTouchCallback

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.Toast

import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager

import com.google.gson.Gson

import java.util.ArrayList
import java.util.Collections
import java.util.HashMap

import okhttp3.RequestBody

import org.zenvenix.creator.R
import org.zenvenix.creator.feature.home.view.IPSDKHomeDialogActivity
import org.zenvenix.creator.feature.imageStep.view.adpter.ImagePagerAdapter
import org.zenvenix.creator.feature.postStep.StepDataRepository
import org.zenvenix.creator.feature.uploadImage.UploadImageRepository
import org.zenvenix.creator.restapi.model.ImageItemData
import org.zenvenix.creator.restapi.model.ImageResultData
import org.zenvenix.creator.restapi.model.ImageStepInfo
import org.zenvenix.creator.restapi.model.ShapeHolderDTO
import org.zenvenix.creator.restapi.model.StepImageUploadData
import org.zenvenix.creator.restapi.model.StepPostApiResponse
import org.zenvenix.creator.restapi.model.StepPostBody
import org.zenvenix.creator.restapi.model.User
import org.zenvenix.creator.util.AppSessionManager

import rx.Observable
import rx.Observer
import rx.Subscriber
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

import timber.log.Timber

/**
 * Serves as its own listener for thumbnail selection and drag, button clicks, touch-dragging of
 * the options bar and editor results; each of these reads or changes imageItemList at the pager's
 * current position.
 */
class ImageStepGalleryFragment : BaseFragment() ,ImageGalleryAdapter.GalleryFragmentListener, ImageGalleryAdapter.DragListener, View.OnClickListener, View.OnTouchListener, ImageEditorFragment.ImageEditListener {

    private lateinit var viewPager: ViewPager
    private lateinit var horizontalRecyclerView: RecyclerView
    private lateinit var imagePagerAdapter: ImagePagerAdapter
    internal lateinit var horizontalImageAdapter: ImageGalleryAdapter
    private lateinit var toolbar: Toolbar
    private lateinit var deleteView: AppCompatTextView
    private lateinit var editView: AppCompatTextView
    private lateinit var copyView: AppCompatTextView
    private lateinit var addImagesView: AppCompatImageView
    private lateinit var imageOptions: LinearLayout
    private lateinit var tvSave: AppCompatTextView
    /**
     * Read from the arguments in readArguments; tourId and stepCount are copied out of it, and
     * stepCount then serves as a running counter.
     */
    private lateinit var imageStepInfo: ImageStepInfo
    private lateinit var tourId: String
    /**
     * Seeds step_order: every call to toStepPostBody increments it first, so a stepCount of 4
     * gives the next bodies the orders 5, 6 and so on.
     */
    private var stepCount: Int = 0
    /**
     * Backs both the pager and the thumbnail strip; uploads, edits and markers such as isEdited,
     * isImageUploading and isStepAdded are all written into items of this list.
     */
    private var imageItemList: ArrayList<ImageItemData> = ArrayList()
    /**
     * dX and dY hold the offset between the dragged view's position and the finger's raw screen
     * point, taken on ACTION_DOWN, so the view keeps its grip point during ACTION_MOVE.
     */
    private var dX = 0
    private var dY = 0
    private lateinit var containerLayout: ConstraintLayout
    private var progressDialog: Dialog? = null
    private var user :User? = null

    private lateinit var uploadRepository: UploadImageRepository
    private lateinit var touchHelper: ItemTouchHelper
    /**
     * Cursor over the pending step bodies; postNextStep replaces it on each save, and the post
     * callback advances it so that steps are sent strictly one after another.
     */
    private lateinit var itemIterator: MutableIterator<StepPostBody>;
    /**
     * Set to the host activity in onCreate; every later use in this class depends on that
     * assignment.
     */
    private lateinit var context :Context
    private var tourTitle :String? = null
    /**
     * Cached so that onCreateView returns the same view, without rereading the arguments, when the
     * fragment's view is created again, for example after the editor fragment is popped.
     */
    private var rootView :View? = null

    /**
     * Registered in a field initializer because registerForActivityResult must be called before
     * the fragment is created; the picked images arrive in onPickResult.
     */
    private val activityResultLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult(), ::onPickResult)


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
        // Must come before onCreateView, which the fragment lifecycle guarantees, because
        // bindViews and the adapters use this context.
        context = requireActivity()
        uploadRepository = UploadImageRepository(context)

        val sessionManager =  AppSessionManager(context)
        // The user can be null here; its organizationId is then passed on as null to both image
        // uploads.
        user = sessionManager.user
    }

    companion object {
        /**
         * Builds the fragment with the step data and an optional title; a null title is read back
         * as null and leaves the toolbar title untouched.
         */
        fun newInstance(imageStepInfo: ImageStepInfo,tourTitle : String?): ImageStepGalleryFragment {
            val fragment = ImageStepGalleryFragment()
            val bundle = Bundle()
            bundle.putSerializable("image_step_data", imageStepInfo)
            bundle.putSerializable("tour_title", tourTitle)

            fragment.arguments = bundle
            return fragment
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View?{
        // The arguments are read and the views bound only on the first call; later calls reuse the
        // cached view and the in-memory list.
        if(rootView == null) {
            readArguments()
            rootView = inflater.inflate(R.layout.ipsdk_fragment_image_step_gellary, container, false)
            bindViews(rootView!!)
        }
        return rootView
    }

    private fun createProgressDialog(context: Context) {
        progressDialog = Dialogs.createProgressDialog(context)
    }

    /**
     * Does nothing when no dialog was created, when it is already showing or when the host
     * activity is finishing.
     */
    private fun showProgressDialog() {
        progressDialog?.let {
            if (!it.isShowing && !requireActivity().isFinishing) {
                it.show()
            }
        }
    }

    private fun hideProgressDialog() {
        progressDialog?.let {
            if (it.isShowing) {
                it.dismiss()
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    private fun readArguments() {
        // The cast is to a non-null type, so missing arguments make it throw rather than leave the
        // field unset.
        imageStepInfo = arguments?.getSerializable("image_step_data") as ImageStepInfo
        tourTitle = arguments?.getString("tour_title")
        tourId = imageStepInfo.tourId
        stepCount = imageStepInfo.stepCount
        imageItemList = imageStepInfo.imageList
    }

    /**
     * Called when a thumbnail is tapped, so that the pager follows the strip.
     */
    override fun onImageSelected(position: Int) {
        viewPager.currentItem = position
    }

    /**
     * Moves one item by swapping neighbours step by step. For example, moving from 1 to 3 swaps
     * (1,2) and then (2,3), so the item ends at 3 and the two items in between shift left by one;
     * moving from 3 to 1 swaps (3,2) and then (2,1).
     */
    override fun onImageMoved(fromPosition: Int, toPosition: Int) {
        if (fromPosition < toPosition) {
            for (i in fromPosition until toPosition) {
                Collections.swap(imageItemList, i, i + 1)
            }
        } else {
            var i = fromPosition
            while (i >= toPosition + 1) {
                Collections.swap(imageItemList, i, i - 1)
                i--
            }
        }
        // The pager is refreshed so that its page order matches the reordered list.
        imagePagerAdapter.setImages(imageItemList)
    }

    /**
     * A null holder is ignored; otherwise the ItemTouchHelper built in setupHorizontalRecycler
     * takes over the drag.
     */
    override fun onDragRequested(viewHolder: ImageGalleryAdapter.ThumbnailViewHolder?) {
        if (viewHolder != null) {
            touchHelper.startDrag(viewHolder)
        }
    }

    /**
     * Edit, delete and copy are refused while the image at the current page is uploading; adding
     * images and saving are not checked here.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.iv_edit -> {
                if (!(rejectIfUploading(getCurrentPosition()))) {
                    openImageEditor()
                }
            }
            R.id.iv_delete -> {
                if (!(rejectIfUploading(getCurrentPosition()))) {
                    confirmDeleteImage()
                }
            }
            R.id.iv_add_images -> {
                checkPermissionAndPick()
            }
            R.id.iv_copy -> {
                if (!(rejectIfUploading(getCurrentPosition()))) {
                    duplicateCurrentImage()
                }
            }
            R.id.tv_toolbar_save -> {
                onSaveClicked()

            }
        }
    }

    /**
     * Finds the views and wires the listeners, hides Save until an edit exists and creates the
     * progress dialog. The pager and strip setup both read imageItemList, so readArguments must
     * have run first.
     */
    private fun bindViews(root: View) {
        viewPager = root.findViewById(R.id.vp_steps)
        horizontalRecyclerView = root.findViewById(R.id.horizontal_recycler_view)
        editView = root.findViewById(R.id.iv_edit)
        deleteView = root.findViewById(R.id.iv_delete)
        copyView = root.findViewById(R.id.iv_copy)
        addImagesView = root.findViewById(R.id.iv_add_images)
        toolbar = root.findViewById(R.id.toolbar)
        tvSave = root.findViewById(R.id.tv_toolbar_save)
        imageOptions = root.findViewById(R.id.ll_image_options)
        containerLayout = root.findViewById(R.id.cl_container)
        imageOptions.setOnTouchListener(this)
        editView.setOnClickListener(this)
        deleteView.setOnClickListener(this)
        copyView.setOnClickListener(this)
        addImagesView.setOnClickListener(this)
        tvSave.setOnClickListener(this)
        tvSave.visibility = View.GONE

        createProgressDialog(context)
        setupToolbar()
        setupViewPager()
        setupHorizontalRecycler()
    }

    private fun setupViewPager(){
        imagePagerAdapter = ImagePagerAdapter(context)
        viewPager.setAdapter(imagePagerAdapter)
        imagePagerAdapter.setImages(imageItemList)
        viewPager.addOnPageChangeListener(GalleryPageChangeListener(this))
    }

    /**
     * The touch helper is built around the thumbnail adapter and attached to the strip; drags it
     * reports come back through onImageMoved.
     */
    private fun setupHorizontalRecycler() {

            val linearLayoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
            horizontalRecyclerView.setLayoutManager(linearLayoutManager)
            horizontalImageAdapter = ImageGalleryAdapter(context, this,this)
            touchHelper = ItemTouchHelper(TourTouchCallback(horizontalImageAdapter))
            touchHelper.attachToRecyclerView(horizontalRecyclerView)
            horizontalRecyclerView.setAdapter(horizontalImageAdapter)
            horizontalImageAdapter.addImages(imageItemList)
    }

    private fun setupToolbar() {
        // The host's action bar is hidden because the layout's own toolbar is shown instead.
        if (activity != null && (activity as IPSDKHomeDialogActivity?)?.getSupportActionBar() != null) {
            (activity as IPSDKHomeDialogActivity?)?.getSupportActionBar()?.hide()
            (activity as IPSDKHomeDialogActivity?)?.getSupportActionBar()?.setTitle("")
        }

        toolbar.navigationIcon = resources.getDrawable(R.drawable.ipsdk_ic_back_arrow)
        // Going back asks for confirmation, since leaving drops every unsaved change.
        toolbar.setNavigationOnClickListener(View.OnClickListener {
            confirmDiscardEdit()
        })

        val tvTitle = toolbar.findViewById<AppCompatTextView>(R.id.tv_toolbar_title)
        tourTitle?.let {
            tvTitle.setText(tourTitle)
        }
    }

    /**
     * Only the positive button pops this fragment; cancel leaves the gallery open.
     */
    private fun confirmDiscardEdit() {
        SdkUiHelper.showTwoButtonDialog(context,
            getString(R.string.discard_edited_image),
            getString(R.string.discard),
            getString(R.string.ipsdk_cancel),DialogInterface.OnClickListener { dialog, which ->
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    closeGallery()
                }
            })
    }

   /**
    * Shows the uploading toast and returns true at the first item still uploading, false when none
    * is.
    */
   private fun hasUploadingImage() : Boolean {
           for (data in imageItemList) {
               if (data.isImageUploading && data.isImageUploading) {
                   Toast.makeText(context, getString(R.string.image_uploading_message), Toast.LENGTH_SHORT).show()
                   return true
               }
           }
       return false
    }

    /**
     * The position must be a valid index of imageItemList; with an empty list, index 0 is out of
     * range.
     */
    private fun rejectIfUploading(position: Int) :Boolean {
        if (imageItemList[position].isImageUploading) {
            Toast.makeText(context, getString(R.string.image_uploading_message), Toast.LENGTH_SHORT).show()
            return true
        }
        return false
    }

    /**
     * Every item whose stepImageId equals the body's step_image is marked, so several items
     * sharing that id are all flagged at once.
     */
    private fun markStepAdded(stepItem: StepPostBody) {
        for ((index, imageItemData) in imageItemList.withIndex()) {
            if (imageItemData.stepImageId == stepItem.step_image) {
                imageItemData.isStepAdded = true
                imageItemList[index] = imageItemData
            }
        }
    }

    private fun getCurrentPosition(): Int {
        return viewPager.currentItem
    }

    /**
     * Save flow: when offline a message is shown; if any image is still uploading nothing happens;
     * unedited images must be confirmed for removal; then either one upload starts or the steps
     * are posted. For example, with three images where one is unedited, OK removes that one and
     * continues with the other two.
     */
    private fun onSaveClicked() {
        if (!AppUtils.isInternetConnected(context)) {
            SdkUiHelper.showMessageDialog(context, getString(R.string.no_internet_message))
            return
        }
        if (hasUploadingImage()) return

        // Holds the images the user never edited, which are the ones removed after confirmation.
        val emptyImages = ArrayList<ImageItemData>()
        for (item in  imageItemList) {
            if (item.isEdited.not()) emptyImages.add(item)
        }

        if (emptyImages.size > 0) {
            SdkUiHelper.showTwoButtonDialog(context,
                getString(R.string.step_validate),
                getString(R.string.ipsdk_ok),
                getString(R.string.ipsdk_cancel),DialogInterface.OnClickListener { dialog, which ->
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        // The unedited items are removed from the list, and then both adapters are
                        // reset from it so that pager and strip stay aligned.
                        imageItemList.removeAll(emptyImages)
                        imagePagerAdapter.setImages(imageItemList)
                        horizontalImageAdapter.setImages(imageItemList)

                        // A true result means an upload has just started; nothing on the upload
                        // path calls postNextStep, so posting happens on a later save once every
                        // image has both ids.
                        val isUploadingRequired = uploadPendingImages()
                        if (!isUploadingRequired) {
                            postNextStep()
                        }
                    }
                })


        } else {
            val isUploadingRequired = uploadPendingImages()
            if (!isUploadingRequired) {
                postNextStep()
            }
        }
    }

    /**
     * Rebuilds the pending list on each call; when every image is already added, the iterator is
     * empty and neither the dialog nor any post is started.
     */
    private fun postNextStep() {
        if (AppUtils.isInternetConnected(context)) {
            itemIterator = getPendingSteps().iterator()
            if (itemIterator.hasNext()) {
                showProgressDialog()
                val stepItem = itemIterator.next()
                postStep(stepItem)
            }
        } else {
            SdkUiHelper.showMessageDialog(context, getString(R.string.no_internet_message))
        }
    }

    /**
     * Starts an upload for only the first image that lacks either id, then returns true; it
     * returns false only when every image has both ids. The item's hashCode is passed as the key
     * that later finds the item again.
     */
    private fun uploadPendingImages() :Boolean {
        for ((index, imageData) in imageItemList.withIndex()) {
            if (imageData.stepImageId== 0 || imageData.stepScreenId == 0) {
                markImageUploading(index)
                // Both paths are asserted non-null, so an item without a path throws here.
                val tempImagePath = imageData.imagePath!!
                val originalImagePath = imageData.originalImagePath!!
                uploadImageFiles(tempImagePath, originalImagePath, imageData.hashCode())
                var message = getString(R.string.image_uploading_message)
                showToast(message)
                return true
            }
        }
        return false
    }

    /**
     * Each image not yet marked isStepAdded becomes one body; building the list advances stepCount
     * once per body.
     */
    private fun getPendingSteps(): ArrayList<StepPostBody> {
        val payloadList = ArrayList<StepPostBody>()
        for (image in imageItemList) {
            if (!image.isStepAdded) payloadList.add(toStepPostBody(image))
        }
        return payloadList
    }

    /**
     * Maps an image to a step body; tourId must be a numeric string or toInt throws.
     */
    private fun toStepPostBody(imageItemData: ImageItemData): StepPostBody {
        val stepPostBody = StepPostBody()
        stepPostBody.tour_id = tourId.toInt()
        stepPostBody.step_title = imageItemData.stepTitle
        stepPostBody.step_image = imageItemData.stepImageId
        stepPostBody.step_description = ""
        stepPostBody.step_type = "image"
        stepPostBody.step_settings = imageItemData.stepSetting
        stepPostBody.step_screen = imageItemData.stepScreenId
        stepPostBody.step_url = "http"
        stepPostBody.step_audio = "http"
        stepPostBody.step_audio_text = imageItemData.stepTitle
        stepPostBody.step_video_id = 0
        // Pre-increment, so the first body gets stepCount + 1, and stepCount keeps the last order
        // number handed out.
        stepPostBody.step_order = ++stepCount
        return stepPostBody
    }

    /**
     * Posts one body through a new repository; each success triggers the next body from
     * itemIterator, forming a sequential chain that ends by closing the gallery.
     */
    private fun postStep(postBody: StepPostBody) {
        val callback: StepCallback = object : StepCallback {
            override fun onStepPosted(stepPostApiResponse: StepPostApiResponse) {
                // While more bodies remain, the images matching the just-posted body are marked
                // added and the next body is posted; after the last body the dialog is hidden and
                // the gallery closed.
                if(itemIterator.hasNext()){
                    markStepAdded(postBody)
                    val post = itemIterator.next()
                    postStep(post)
                }else {
                    hideProgressDialog()
                    closeGallery()
                }
            }

            // An error stops the chain and leaves the iterator where it was; a later save rebuilds
            // the pending list from the isStepAdded flags.
            override fun onError(message: String?) {
                hideProgressDialog()
                showError(message)
               if(SdkUiHelper.debugLogging) Timber.e("Error in uploading steps $message")
            }

        }
        val stepDataRepository = StepDataRepository(context)
        stepDataRepository.setResponseInterface(callback)
        stepDataRepository.postStep(postBody)
    }

    /**
     * Save is visible exactly while at least one image in the list is edited.
     */
    private fun updateSaveVisibility() {
        if (hasEditedImages()) {
            tvSave.visibility = View.VISIBLE
        } else {
            tvSave.visibility = View.GONE
        }
    }

    private fun hasEditedImages(): Boolean {
        for (item in imageItemList) {
            if (item.isEdited) {
                return true
            }
        }
        return false
    }

    /**
     * Above API 21 a missing grant sends a permission request instead of opening the picker, and
     * picking resumes in onRequestPermissionsResult.
     */
    private fun checkPermissionAndPick() {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
            if (checkStoragePermission()) {
                pickImages()
            }
        } else {
            pickImages()
        }
    }

    /**
     * Inserts a copy right after the current image in the list and the strip, selects it and moves
     * the pager there; for example, at page 2 the copy lands at 3.
     */
    private fun duplicateCurrentImage() {
        if (imageItemList.size <= 0) return
        val position = viewPager.currentItem
        val original = imageItemList[position]
        val duplicated = original.duplicate(original)
        val insertPos = position + 1

        imageItemList.add(insertPos, duplicated)
        horizontalImageAdapter.addImage(duplicated, insertPos)
        horizontalImageAdapter.setSelectedPosition(insertPos)
        imagePagerAdapter.setImages(imageItemList)
        viewPager.currentItem = insertPos
    }

    private fun confirmDeleteImage() {
        SdkUiHelper.showTwoButtonDialog(
            context,
            getString(R.string.delete_step_message),
            getString(R.string.ipsdk_ok),
            getString(R.string.ipsdk_cancel),
           DialogInterface.OnClickListener { dialog, which ->
               if (which == DialogInterface.BUTTON_POSITIVE) {
                   deleteCurrentImage()
               }
           }
        )

    }

    /**
     * Removal goes through both adapters at the pager's position; when the strip is left empty the
     * gallery closes, otherwise Save visibility is recomputed from imageItemList.
     */
    private fun deleteCurrentImage() {
        val position = viewPager.currentItem
        imagePagerAdapter.removeImage(position)
        horizontalImageAdapter.removeImage(position)
        if (horizontalImageAdapter.itemCount == 0) {
            closeGallery()
        } else {
            updateSaveVisibility()
        }
    }

    /**
     * Pops this fragment right away, returning to the previous entry of the host's back stack.
     */
    private fun closeGallery() {
        val fragmentManager = requireActivity().getSupportFragmentManager()
        fragmentManager.popBackStackImmediate()
    }

    /**
     * Returns true only when read access to storage is already granted; otherwise it sends the
     * request with Constants.PERMISSION_REQUEST_CODE and returns false.
     */
    private fun checkStoragePermission(): Boolean {
        val storagePermission = ContextCompat.checkSelfPermission(this.requireActivity(), Manifest.permission.READ_EXTERNAL_STORAGE)
        val listPermissionsNeeded: MutableList<String> = ArrayList()
        if (storagePermission != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.READ_EXTERNAL_STORAGE)
        }

        if (!listPermissionsNeeded.isEmpty()) {
            requestPermissions(listPermissionsNeeded.toTypedArray(), Constants.PERMISSION_REQUEST_CODE)
            return false
        }
        return true
    }

    private fun pickImages() {
        FilePathResolver.openImagePicker(context, true, activityResultLauncher)
    }

    /**
     * hasError means some files were skipped as too large: with accepted items and no skips they
     * are inserted directly, with skips the user confirms first, and with no accepted items the
     * size error is shown.
     */
    private fun handlePickedImages(items: ArrayList<ImageItemData>?, hasError: Boolean) {
        if (!items.isNullOrEmpty() && !hasError) {
            insertImagesAfterCurrent(items)
        } else if (!items.isNullOrEmpty() && hasError) {
            confirmMultipleSizeWarning(items)
        } else {
            showImageSizeError()
        }
    }

    private fun showImageSizeError() {
        SdkUiHelper.showTwoButtonDialog(
            context,
            getString(R.string.image_size_validation_message),
            getString(R.string.ipsdk_ok),
            "",
            DialogInterface.OnClickListener { dialog, which -> })
    }

    private fun showCorruptFileError() {
        SdkUiHelper.showTwoButtonDialog(
            context,
            getString(R.string.corrupt_file_validation_message),
            getString(R.string.ipsdk_ok),
            "",
            DialogInterface.OnClickListener { dialog, which -> })
    }

    /**
     * The confirmation inserts only the images that passed the size check; cancelling discards the
     * whole pick.
     */
    private fun confirmMultipleSizeWarning(items: ArrayList<ImageItemData>) {
        SdkUiHelper.showTwoButtonDialog(
            context,
            getString(R.string.multiple_image_size_validation_message),
            getString(R.string.ipsdk_ok),
            getString(R.string.cancel),
            DialogInterface.OnClickListener { dialog, which ->
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    insertImagesAfterCurrent(items)
                }
            })
    }

    /**
     * Inserts the new images just after the current page and moves to the first of them; for
     * example, at page 1 two new images become 2 and 3 and the pager shows 2.
     */
    private fun insertImagesAfterCurrent(items: ArrayList<ImageItemData>) {
        val insertPos = viewPager.currentItem + 1
        imageItemList.addAll(insertPos, items)
        horizontalImageAdapter.insertImages(insertPos, items)
        imagePagerAdapter.setImages(imageItemList)
        viewPager.currentItem = insertPos
    }

    /**
     * Opens the editor on the current image's original path, with its saved shapes parsed from the
     * stepSetting JSON when present; the result comes back through onImageEdited.
     */
    private fun openImageEditor() {
        val current = imageItemList[viewPager.currentItem]
        val editorFragment = ImageEditorFragment()
        val settings = current.stepSetting
        val dto: ShapeHolderDTO? = if (settings != null) {
            Gson().fromJson(settings, ShapeHolderDTO::class.java)
        } else {
            null
        }
        editorFragment.setEditData(current.stepTitle, current.originalImagePath, dto, this)
        replaceFragmentWithBackStack(R.id.container, editorFragment, "javaClass")
    }

    /**
     * The last parameter is the item's hash key, not a list index; when either file cannot be
     * turned into a request body, no upload is started.
     */
    private fun uploadImageFiles(tempImagePath: String, originalImagePath: String, position: Int) {
        val tempRequest: RequestBody? = SdkUiHelper.fileToRequestBody(context, tempImagePath)
        val originalRequest: RequestBody? = SdkUiHelper.fileToRequestBody(context, originalImagePath)
        if (tempRequest != null && originalRequest != null) {
            uploadImagePair(tempRequest, originalRequest, position)
        }
    }

    /**
     * When offline, the item's ids are reset to 0 and its uploading flag is cleared, so the next
     * save tries the upload again.
     */
    private fun uploadImagePair(tempRequest: RequestBody, originalRequest: RequestBody, position: Int) {
        if (AppUtils.isInternetConnected(context)) {
            zipUploadImages(tempRequest, originalRequest, position)
        } else {
            updateUploadedIds(0, 0, position)
            SdkUiHelper.showMessageDialog(context, getString(R.string.no_internet_message))
        }
    }

    /**
     * Runs both uploads and combines their results into one ImageResultData tagged with the item's
     * key; zip emits only after both succeed. Any failure resets the item's ids to 0 through
     * doOnError, and the observer runs on the main thread.
     */
    private fun zipUploadImages(tempRequest: RequestBody, originalRequest: RequestBody, position: Int) {
        Observable.zip(uploadStepImage(tempRequest), uploadScreenImage(originalRequest)
        ) { data, data2 ->
            val resultData = ImageResultData()
            resultData.stepPosition = position
            resultData.stepImageData.add(data)
            resultData.stepImageData.add(data2)
            resultData
            }
            .doOnError { updateUploadedIds(0, 0, position) }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(createUploadObserver())
    }

    /**
     * Wraps the callback-based screen upload as an Observable; each subscription starts a new
     * upload on the io scheduler.
     */
    private fun uploadScreenImage(sourceRequest: RequestBody): Observable<StepImageUploadData> {
        val observable = Observable.create<StepImageUploadData> { emitter ->
            subscribeScreenUpload(sourceRequest, emitter)
        }
        return observable.subscribeOn(Schedulers.io())
    }

    /**
     * Wraps the step-image upload the same way as uploadScreenImage, using the temporary edited
     * file.
     */
    private fun uploadStepImage(tempRequest: RequestBody): Observable<StepImageUploadData> {
        val observable = Observable.create<StepImageUploadData> { emitter ->
            subscribeStepUpload(tempRequest, emitter)
        }
        return observable.subscribeOn(Schedulers.io())
    }

    private fun createUploadObserver(): Observer<ImageResultData> {
        return object : Observer<ImageResultData> {
            override fun onCompleted() {}
            /**
             * Only logs; the item itself was already reset by doOnError in zipUploadImages.
             */
            override fun onError(e: Throwable) {
                if(SdkUiHelper.debugLogging) Timber.d("onError : " + e.message)
            }

            /**
             * Picks the image id out of each of the two results by its imageType and hands them to
             * updateUploadedIds for the item with the stored key.
             */
            override fun onNext(imageResultData: ImageResultData) {
                var screenId = 0
                var stepImageId = 0
                for (imageData in imageResultData.stepImageData) {
                    val imageType = imageData.imageType
                    if (imageType == Constants.stepImage) {
                        screenId = imageData.image_id
                    }else if (imageType == Constants.screenImage) {
                        stepImageId = imageData.image_id
                    }
                }
                updateUploadedIds(screenId, stepImageId, imageResultData.stepPosition)
            }
        }
    }

    // Items are matched by the hash code passed as the key when their upload started
    private fun updateUploadedIds(screenId: Int, stepImageId: Int, position: Int) {
        // Every item whose hash matches is updated and its thumbnail redrawn; ids left at 0 make
        // uploadPendingImages pick the item again on the next save.
        for ((index, imageData) in imageItemList.withIndex()) {
            if (imageData.hashCode() == position) {
                val data = imageItemList[index]
                data.stepImageId = stepImageId
                data.stepScreenId = screenId
                data.isImageUploading = false
                imageItemList[index] = data
                horizontalImageAdapter.notifyItemChanged(index)
            }
        }
    }

    /**
     * Set before an upload starts, so edit, delete, copy and save are refused for this item until
     * updateUploadedIds clears the flag.
     */
    private fun markImageUploading(position: Int) {
        val data = imageItemList[position]
        data.isImageUploading = true
        imageItemList[position] = data
        horizontalImageAdapter.notifyItemChanged(position)
    }


    /**
     * The map defaults storage to granted and then takes the real results. A denial with a
     * rationale offers to ask again, a denial without one shows a toast pointing to settings, and
     * a grant opens the picker; empty results do nothing.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        when (requestCode) {
            Constants.PERMISSION_REQUEST_CODE -> {
                val perms = HashMap<String, Int>()
                perms[Manifest.permission.READ_EXTERNAL_STORAGE] = PackageManager.PERMISSION_GRANTED
                if (grantResults.isNotEmpty()) {
                    for (i in permissions.indices) perms[permissions[i]] = grantResults[i]
                    if (perms[Manifest.permission.READ_EXTERNAL_STORAGE] != PackageManager.PERMISSION_GRANTED) {
                        if (ActivityCompat.shouldShowRequestPermissionRationale(this.requireActivity(),Manifest.permission.READ_EXTERNAL_STORAGE)
                        ) {
                            SdkUiHelper.showTwoButtonDialog(
                                context,
                                getString(R.string.camera_strorage_permission_required),
                                getString(R.string.ipsdk_ok),
                                getString(R.string.ipsdk_cancel),
                                DialogInterface.OnClickListener { dialog, which ->
                                    if (which == DialogInterface.BUTTON_POSITIVE) {
                                        checkStoragePermission()
                                    }
                                })
                        } else {
                            Toast.makeText(activity, getString(R.string.pemission_settings), Toast.LENGTH_LONG).show()
                        }
                    } else {
                        pickImages()
                    }

                }
            }
        }
    }

    /**
     * Writes the editor's path, shape settings and title into the current item, marks it edited
     * and uploading and starts its upload at once. This relies on the pager still showing the
     * image that was sent to the editor, and the key is the hashCode taken after these changes.
     */
    override fun onImageEdited(setting: String?, title: String?, newPath: String?) {
        val item = imageItemList[viewPager.currentItem].apply {
            imagePath = newPath
            stepSetting = setting
            stepTitle = title
            isEdited = true
            isImageUploading =  true
        }

        imageItemList[viewPager.currentItem] = item
        imagePagerAdapter.setImages(imageItemList)
        horizontalImageAdapter.notifyItemChanged(viewPager.currentItem)
        updateSaveVisibility()
        val tempImagePath = item.imagePath!!
        val originalImagePath = item.originalImagePath!!
        uploadImageFiles(tempImagePath, originalImagePath, item.hashCode())

    }

    /**
     * Drags the options bar with the finger, but a move is applied only if the whole bar stays
     * inside the container. For example, with a container 1000 wide and a bar 200 wide, X + dX =
     * 850 gives a right edge of 1050, so that move is skipped; the event is always consumed.
     */
    override fun onTouch(view: View, event: MotionEvent): Boolean {
        val X = event.rawX.toInt()
        val Y = event.rawY.toInt()

        when (event.action and MotionEvent.ACTION_MASK) {
            MotionEvent.ACTION_DOWN -> {
                dX = (view.x - event.rawX).toInt()
                dY = (view.y - event.rawY).toInt()
            }

            MotionEvent.ACTION_UP -> { }
            MotionEvent.ACTION_POINTER_DOWN -> { }
            MotionEvent.ACTION_POINTER_UP -> {}
            MotionEvent.ACTION_MOVE -> {
                // All four edges are checked against the container's bounds using the grip offset
                // recorded on ACTION_DOWN.
                if ((X + dX + view.width <= containerLayout.width) && (Y + dY + view.height<= containerLayout.height) && (X + dX >= 0) && (Y + dY >= 0)) {
                    view.animate().x(event.rawX + dX).y(event.rawY + dY).setDuration(0).start()
                }
            }
        }
        containerLayout.invalidate()
        return true
    }

    /**
     * Reads several picks from clipData or a single pick from data. Each file of size 0 counts as
     * corrupt, a file under 5 MB is accepted, and a larger one is skipped as oversized. Any
     * corrupt file rejects the whole pick, including the accepted ones; for example, sizes 0.5 and
     * 7 MB add one image and trigger the size warning.
     */
    private fun onPickResult(result: ActivityResult) {
        if (result.resultCode == Activity.RESULT_OK) {
            val data = result.data
            var hasCorruptFiles = false
            var hasOversizedFiles = false
            val items = ArrayList<ImageItemData>()
            // Multi-select pickers return clipData, so it is checked first; data.data is used only
            // when it is absent.
            if (data?.clipData != null) {
                val clip = data.clipData
                if (clip != null) {
                    for (i in 0 until clip.itemCount) {
                        val uri = clip.getItemAt(i).uri
                        val path = FilePathResolver.getPath(context, uri)
                        if (path != null) {
                            val item = ImageItemData()
                            item.imagePath = path
                            item.originalImagePath = path
                            val fileSizeMb = AppUtils.getFileSizeMb(path)
                            if(fileSizeMb == 0f){
                                hasCorruptFiles = true
                            }else if(fileSizeMb < 5f){
                                items.add(item)
                            }else{
                                hasOversizedFiles = true
                            }
                        }
                    }
                }
            } else {
                // Single-pick case, with the same size rules as the loop above.
                val uri = data?.data
                if (uri != null) {
                    val path = FilePathResolver.getPath(context, uri)
                    if (path != null) {
                        val item = ImageItemData()
                        item.imagePath = path
                        item.originalImagePath = path
                        val fileSizeMb = AppUtils.getFileSizeMb(path)
                        if(fileSizeMb == 0f){
                            hasCorruptFiles = true
                        }else if(fileSizeMb < 5f){
                            items.add(item)
                        }else{
                            hasOversizedFiles = true
                        }
                    }
                }
            }
            if (!hasCorruptFiles) {
                handlePickedImages(items, hasOversizedFiles)
            } else {
                showCorruptFileError()
            }
        }
    }

    /**
     * Bridges the repository's callbacks to the subscriber: success emits the one result and
     * completes, and an error becomes onError with the message. A new repository is made for each
     * upload, typed as Constants.screenImage.
     */
    private fun subscribeScreenUpload(sourceRequest: RequestBody, subscriber: Subscriber<in StepImageUploadData>) {
        val repository = UploadImageRepository(context)
        repository.setUploadImageListener(object : StepImageUploadListener {
            override fun onImageUploadError(message: String?) {
                if(SdkUiHelper.debugLogging)  Log.e("error", message.toString())
                subscriber.onError(Throwable(message))
            }

            override fun onImageUploaded(data: StepImageUploadData) {
                subscriber.onNext(data)
                subscriber.onCompleted()
            }
        })
        repository.uploadImage(sourceRequest, Constants.screenImage, user?.organizationId)
    }

    /**
     * Same bridge as subscribeScreenUpload, but it uploads the temporary edited file typed as
     * Constants.stepImage.
     */
    private fun subscribeStepUpload(tempRequest: RequestBody, subscriber: Subscriber<in StepImageUploadData>) {
        val repository = UploadImageRepository(context)
        repository.setUploadImageListener(object : StepImageUploadListener {
            override fun onImageUploadError(message: String?) {
                if(SdkUiHelper.debugLogging)  Log.e("error", message.toString())
                subscriber.onError(Throwable(message))
            }

            override fun onImageUploaded(data: StepImageUploadData) {
                subscriber.onNext(data)
                subscriber.onCompleted()
            }
        })
        repository.uploadImage(tempRequest, Constants.stepImage, user?.organizationId)
    }
}
