/*
 * Shows a dialog fragment for creating or editing a message step: a title, a description, a top or
 * bottom position, an optional delay, and an optional image. The caller must call setMessageData
 * before the view is created, because bindViews fills the fields from that data and every save or
 * cancel goes to the listener it stores. The user can pick an image from the gallery (after the
 * storage permission check) or crop the file at localImagePath; either way the image passes a size
 * check and is cropped, and the crop result comes back through onActivityResult. On confirm, a
 * newly cropped image is uploaded first, and the upload callback then saves the step; otherwise
 * the step is saved straight away. Saving reads the current widget state, requires a non-empty
 * title, reports the values to the listener and dismisses the dialog.
 */
package org.zenvenix.creator.feature.messageStep

import GarroNia.OPEN_BRACE.AppUtils
import GarroNia.OPEN_BRACE.Constants
import GarroNia.OPEN_BRACE.Dialogs
import GarroNia.OPEN_BRACE.FilePathResolver
import GarroNia.OPEN_BRACE.ImageLoader
import GarroNia.OPEN_BRACE.SdkUiHelper
import GarroNia.OPEN_BRACE.StepImageUploadListener

import android.Manifest.permission
import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Build.VERSION
import android.os.Build.VERSION_CODES
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.view.ViewGroup
import android.view.Window
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatSpinner
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment

import com.theartofdev.edmodo.cropper.CropImage
import com.theartofdev.edmodo.cropper.CropImageView

import java.io.File

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody.Companion.asRequestBody

import org.zenvenix.creator.R
import org.zenvenix.creator.feature.uploadImage.UploadImageRepository
import org.zenvenix.creator.restapi.model.StepImageUploadData
import org.zenvenix.creator.util.AppSessionManager

/**
 * EditMessageStepDialog class represents a dialog for message step item.
 */
class EditMessageStepDialog : DialogFragment(), View.OnClickListener, StepImageUploadListener {

    /**
     * Created in bindViews, so hideProgress and showProgress check isInitialized before they touch
     * it.
     */
    lateinit var progressDialog: Dialog

    private lateinit var toolbar: Toolbar

    private lateinit var uploadImageLayout: LinearLayout

    private lateinit var stepImageView: AppCompatImageView

    private lateinit var deleteImageView: AppCompatImageView

    private lateinit var titleTextView: AppCompatTextView

    /**
     * Set only by setMessageData; confirm and cancel throw UninitializedPropertyAccessException if
     * that call never happened.
     */
    private lateinit var onMessageSetListener: OnMessageSetListener
    private lateinit var appSessionManager: AppSessionManager
    private lateinit var imageUploadRepository: UploadImageRepository

    private var title: String = ""
    private var description: String = ""
    /**
     * Either "top" or "bottom"; selectPositionRadio checks neither radio for any other value, and
     * selectedPosition then falls back to "top".
     */
    private var position: String = "top"
    /**
     * A value of -1 (or any value of 0 or less) means the step advances on next; a positive value
     * is looked up among the delay spinner entries.
     */
    private var delaySeconds: Int = -1

    /**
     * Server path of the step image; the CDN signature is appended to it only for display, and the
     * path is stored and reported without it.
     */
    private var uploadedImagePath: String? = null
    /**
     * Local file that option 0 of the image source dialog crops; the delete button does not clear
     * it.
     */
    private var localImagePath: String? = null
    /**
     * Set only by a successful crop, and read by onConfirmClicked as the file to upload.
     */
    private var selectedImageUri: Uri? = null

    /**
     * True only after a successful crop and not yet deleted; it decides whether confirm uploads
     * before saving.
     */
    private var isImageChanged = false
    /**
     * Null when the fragment has no arguments bundle, so it is compared with == true rather than
     * used directly.
     */
    private var isFromEdit: Boolean? = false

    val permissionRequestCode = Constants.PERMISSION_REQUEST_CODE

    private var activityContext:Context? =null

    private var pickImageLauncher: ActivityResultLauncher<Intent>? = null

    /**
     * Inflates the layout and strips the window title and background so the layout draws its own
     * frame; the session manager is built here because bindViews reads the user from it.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.ipsdk_fd_message_step, container, false)
        isFromEdit = arguments?.getBoolean("is_from_edit")
        activityContext =activity
        appSessionManager = AppSessionManager(activityContext)
        dialog?.window?.requestFeature(Window.FEATURE_NO_TITLE)
        dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        return rootView
    }

    /**
     * The upload repository must exist before bindViews, which registers this fragment as its
     * listener.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        imageUploadRepository = UploadImageRepository(requireContext())
        bindViews(view)
        setupToolbar()
        AppUtils.setTouchListenersToHideKeyboard(view, requireActivity())
    }

    override fun onStart() {
        super.onStart()
        // The dialog cannot be closed with back or an outside tap, so it closes only through the
        // buttons or the toolbar arrow.
        dialog?.setCancelable(false)
    }

    /**
     * The same listener serves OK and Cancel, and the clicked view is matched by looking each one
     * up again in the current view.
     */
    override fun onClick(view: View) {
        if (view == requireView().findViewById<AppCompatButton>(org.zenvenix.creator.R.id.btOk)) {
            onConfirmClicked()
        } else if (view == requireView().findViewById<AppCompatTextView>(org.zenvenix.creator.R.id.btCancel)) {
            dismissDialog()
        }
    }

    /**
     * Receives the cropper's result, since validateAndCrop starts it against this fragment. On
     * success the cropped file is shown and marked for upload; on a crop error the error message
     * is shown as a toast, and a cancel changes nothing.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            val cropResult = CropImage.getActivityResult(data)
            when (resultCode) {
                Activity.RESULT_OK -> {
                    val resultUri = cropResult.uri
                    requireView().findViewById<AppCompatImageView>(org.zenvenix.creator.R.id.iv_step_image).setImageURI(resultUri)
                    deleteImageView.visibility = VISIBLE
                    selectedImageUri = resultUri
                    isImageChanged = true
                }

                CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE -> {
                    val error = cropResult.error
                    Toast.makeText(activityContext, error.message, Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Sizes the window each time it resumes. On a 1080 by 1920 pixel screen, for example, the
        // window becomes 980 wide and 1720 high.
        dialog?.window?.attributes?.let { params ->
            val margin = 100
            val extraHeight = 200
            val screenWidth = SdkUiHelper.getScreenWidth(requireActivity())
            val screenHeight = SdkUiHelper.getScreenHeight(requireActivity())
            params.width = screenWidth - margin
            params.height = screenHeight - extraHeight
            dialog?.window?.attributes = params
        }
    }

    /**
     * Handles the result of the request made in ensureStoragePermission. When it is granted the
     * gallery opens; when it is refused but Android still allows a rationale, a dialog offers to
     * ask again; otherwise a toast points the user to settings. An empty result array, which
     * Android can deliver when a request is interrupted, does nothing.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        if (requestCode == permissionRequestCode) {
            val permissionResults = HashMap<String, Int>()
            // Starts as granted, so if the storage permission is not in the returned arrays the
            // gallery still opens; any returned entry overwrites this value.
            permissionResults[permission.READ_EXTERNAL_STORAGE] = PackageManager.PERMISSION_GRANTED

            if (grantResults.isNotEmpty()) {
                for (index in permissions.indices) {
                    permissionResults[permissions[index]] = grantResults[index]
                }

                if (permissionResults[permission.READ_EXTERNAL_STORAGE] == PackageManager.PERMISSION_GRANTED) {
                    launchGalleryIntent()
                } else if (ActivityCompat.shouldShowRequestPermissionRationale(requireActivity(), permission.READ_EXTERNAL_STORAGE)) {
                    // Show an explanation to the user and optionally re-request permissions
                    activityContext?.let {
                        SdkUiHelper.showTwoButtonDialog(
                            it, getString(R.string.camera_strorage_permission_required),
                            getString(R.string.ipsdk_ok),
                            getString(R.string.ipsdk_cancel)
                        ) { _: DialogInterface?, which: Int ->
                            if (which == DialogInterface.BUTTON_POSITIVE) {
                                // Asks again; the answer comes back to this same method.
                                ensureStoragePermission()
                            }
                        }
                    }
                } else {
                    Toast.makeText(activity, getString(R.string.pemission_settings), Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    /**
     * Must be called before the dialog is shown: bindViews reads these fields once to fill the
     * form, and the listener is needed for every save and cancel.
     */
    fun setMessageData(
        onMessageSetListener: OnMessageSetListener, title: String, description: String,
        position: String, delaySeconds: Int, imageUrl: String?, localImage: String?,
    ) {
        this.title = title
        this.description = description
        this.position = position
        this.delaySeconds = delaySeconds
        uploadedImagePath = imageUrl
        localImagePath = localImage
        this.onMessageSetListener = onMessageSetListener
    }

    /**
     * Runs after the upload that onConfirmClicked started; the server path replaces the old one
     * before saveMessage reports it.
     */
    override fun onImageUploaded(imageResponseData: StepImageUploadData) {
        uploadedImagePath = imageResponseData.image_path
        hideProgress()
        saveMessage()
    }

    /**
     * Closes the progress dialog and does not save; the crop stays marked as changed, so the next
     * confirm uploads again.
     */
    override fun onImageUploadError(message: String?) {
        hideProgress()
        if (!AppUtils.isInternetConnected(activityContext)) {
            Toast.makeText(
                activityContext,
                getString(R.string.no_internet_message),
                Toast.LENGTH_LONG,
            )
                .show()
        } else {
            Toast.makeText(activityContext, message, Toast.LENGTH_LONG).show()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Finds the views, fills them from setMessageData, and then wires the listeners. The text
     * watchers are added after setText, so the counters are set once by the direct calls to
     * updateTitleCount and updateDescriptionCount rather than by the watchers.
     */
    private fun bindViews(view: View) {
        stepImageView = view.findViewById(org.zenvenix.creator.R.id.iv_step_image)
        deleteImageView = view.findViewById(org.zenvenix.creator.R.id.iv_createMessageStep_delete)
        uploadImageLayout = view.findViewById(org.zenvenix.creator.R.id.bt_createMessageStep_uploadButton)
        titleTextView = view.findViewById(org.zenvenix.creator.R.id.tv_toolbar_title)
        toolbar = view.findViewById(org.zenvenix.creator.R.id.toolbar)
        imageUploadRepository.setUploadImageListener(this)
        view.findViewById<AppCompatButton>(org.zenvenix.creator.R.id.btOk).setOnClickListener(this)
        view.findViewById<AppCompatTextView>(org.zenvenix.creator.R.id.btCancel).setOnClickListener(this)
        progressDialog = Dialogs.createProgressDialog(requireActivity())
        // The spinner needs its adapter before setupDelayState can select the stored delay.
        setupDelaySpinner()
        view.findViewById<AppCompatEditText>(org.zenvenix.creator.R.id.etMessageTitle).setText(title)
        view.findViewById<AppCompatEditText>(org.zenvenix.creator.R.id.etMessageDescription).setText(description)
        updateTitleCount(title)
        updateDescriptionCount(description)
        selectPositionRadio()
        setupDelayState()
        // Registers the picker while the view is being set up; AndroidX only allows
        // registerForActivityResult before the fragment is started.
        registerImagePicker()
        val cdnSignature = appSessionManager.user.cdnSignature
        // Shows an existing server image, with the CDN signature appended for loading only.
        uploadedImagePath?.let { showImage(it + cdnSignature) }
        if (isFromEdit == true) {
            view.findViewById<AppCompatButton>(org.zenvenix.creator.R.id.btOk)
                ?.text = getString(R.string.ipsdk_update)
        }

        view.findViewById<AppCompatEditText>(org.zenvenix.creator.R.id.etMessageTitle).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = updateTitleCount(s.toString())
            override fun afterTextChanged(s: Editable?) = Unit
        })
        view.findViewById<AppCompatEditText>(org.zenvenix.creator.R.id.etMessageDescription).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = updateDescriptionCount(s.toString())
            override fun afterTextChanged(s: Editable?) = Unit
        })

        // These two radios may not clear each other on their own, so the hide and show helpers
        // clear the other one to keep only one checked.
        view.findViewById<RadioButton>(org.zenvenix.creator.R.id.rb_on_next).setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) hideDelaySpinner()
        }
        view.findViewById<RadioButton>(org.zenvenix.creator.R.id.rb_onDelay).setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) showDelaySpinner()
        }

        uploadImageLayout.setOnClickListener {
            showImageSourceDialog()
        }

        // Removes the image entirely: the saved step gets a null image path, and confirm no longer
        // uploads.
        deleteImageView.setOnClickListener {
            uploadedImagePath = null
            selectedImageUri = null
            isImageChanged = false
            deleteImageView.visibility = GONE
            stepImageView.setImageDrawable(null)
        }
    }

    /**
     * The spinner entries are strings that saveMessage later parses as whole seconds, so each
     * entry in the delay array has to be a plain integer.
     */
    private fun setupDelaySpinner() {
        val items = resources.getStringArray(R.array.array_delay)
        val adapter = ArrayAdapter(requireActivity(), android.R.layout.simple_spinner_item, items)
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_item)
        requireView().findViewById<AppCompatSpinner>(org.zenvenix.creator.R.id.spDelay).adapter = adapter
        requireView().findViewById<AppCompatSpinner>(org.zenvenix.creator.R.id.spDelay).onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            // Replaces the selected item's label with the value followed by the seconds suffix, so
            // a selected "10" is shown as "10" plus that suffix.
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                (view as TextView).text =
                    "${requireView().findViewById<AppCompatSpinner>(org.zenvenix.creator.R.id.spDelay).selectedItem} ${getString(
                        R.string.ipsdk_in_sec,
                    )}"
            }

            override fun onNothingSelected(parent: AdapterView<*>?) = Unit
        }
    }

    private fun setupToolbar() {
        toolbar.navigationIcon = resources.getDrawable(R.drawable.ipsdk_ic_back_arrow)
        // Calls dismiss() directly, so unlike Cancel this path does not call the listener's
        // onDismiss.
        toolbar.setNavigationOnClickListener { dismiss() }
        titleTextView.text = getString(R.string.create_message_step)
    }

    /**
     * Above API 21 the gallery opens now only if the permission is already held; otherwise it
     * opens later from onRequestPermissionsResult once the request is granted.
     */
    private fun checkPermissionAndPickImage() {
        if (VERSION.SDK_INT > VERSION_CODES.LOLLIPOP) {
            if (ensureStoragePermission()) {
                launchGalleryIntent()
            }
        } else {
            launchGalleryIntent()
        }
    }

    /**
     * Does nothing when no local path was given.
     */
    private fun cropLocalImage() {
        localImagePath?.let { validateAndCrop(Uri.fromFile(File(it))) }
    }

    /**
     * Shows the delete button before loading and uses the broken-image drawable if the load fails.
     */
    private fun showImage(imagePath: String) {
        deleteImageView.visibility = VISIBLE
        activityContext?.let {
            ImageLoader.load(
                it, imagePath,
                requireView().findViewById(org.zenvenix.creator.R.id.iv_step_image),
                R.drawable.ipsdk_broken_video_image_default,
            )
        }
    }

    /**
     * Restores the delay choice. For example, delaySeconds 10 selects the "10" entry if the array
     * has one and checks the delay radio; if "10" is missing the radio is still checked but the
     * spinner stays on its first entry. A value of 0 or less checks the on-next radio.
     */
    private fun setupDelayState() {
        // Starts disabled; showDelaySpinner enables it when the delay option is active.
        requireView().findViewById<AppCompatSpinner>(org.zenvenix.creator.R.id.spDelay).isEnabled = false
        val delays = resources.getStringArray(org.zenvenix.creator.R.array.array_delay).toList()
        if (delaySeconds > 0) {
            val index = delays.indexOf(delaySeconds.toString())
            if (index != -1) {
                requireView().findViewById<AppCompatSpinner>(org.zenvenix.creator.R.id.spDelay).setSelection(index)
            }
            requireView().findViewById<RadioButton>(org.zenvenix.creator.R.id.rb_onDelay).isChecked = true
            showDelaySpinner()
        } else {
            requireView().findViewById<RadioButton>(org.zenvenix.creator.R.id.rb_on_next).isChecked = true
            hideDelaySpinner()
        }
    }

    /**
     * Unchecks the delay radio and hides the spinner, so saveMessage sees only on-next as checked.
     */
    private fun hideDelaySpinner() {
        requireView().findViewById<RadioButton>(org.zenvenix.creator.R.id.rb_onDelay).isChecked = false
        requireView().findViewById<AppCompatSpinner>(org.zenvenix.creator.R.id.spDelay).isEnabled = false
        requireView().findViewById<AppCompatSpinner>(org.zenvenix.creator.R.id.spDelay).visibility = GONE
    }

    private fun showDelaySpinner() {
        requireView().findViewById<RadioButton>(org.zenvenix.creator.R.id.rb_on_next).isChecked = false
        requireView().findViewById<AppCompatSpinner>(org.zenvenix.creator.R.id.spDelay).isEnabled = true
        requireView().findViewById<AppCompatSpinner>(org.zenvenix.creator.R.id.spDelay).visibility = VISIBLE
    }

    /**
     * Shows the length against a limit of 100; for example, "Hello" gives "5/100". The color check
     * uses Constants.MAX_100, while the label's limit is written out as 100.
     */
    private fun updateTitleCount(text: String) {
        requireView().findViewById<AppCompatTextView>(org.zenvenix.creator.R.id.tvMessageTitleCount).text =
            "${text.length}/${100}"
        SdkUiHelper.updateCounterColor(
            activityContext, text, requireView().findViewById(org.zenvenix.creator.R.id.tvMessageTitleCount),
            Constants.MAX_100,
        )
    }

    /**
     * Same as the title counter, with a label limit of 250 and a color limit of Constants.MAX_250.
     */
    private fun updateDescriptionCount(text: String) {
        SdkUiHelper.updateCounterColor(
            activityContext, text,
            requireView().findViewById(org.zenvenix.creator.R.id.tvMessageDescriptionCount), Constants.MAX_250,
        )
        requireView().findViewById<AppCompatTextView>(org.zenvenix.creator.R.id.tvMessageDescriptionCount).text =
            "${text.length}/${250}"
    }

    /**
     * Tells the listener first and then closes the dialog; a successful save ends here too, so
     * onDismiss follows onMessageSet.
     */
    private fun dismissDialog() {
        onMessageSetListener.onDismiss()
        dialog?.dismiss()
    }

    private fun hideProgress() {
        if (::progressDialog.isInitialized && progressDialog.isShowing) {
            progressDialog.dismiss()
        }
    }

    private fun showProgress() {
        if (::progressDialog.isInitialized) {
            progressDialog.show()
        }
    }

    /**
     * A changed image must be uploaded before saving so that saveMessage can report the new server
     * path, which arrives in onImageUploaded.
     */
    private fun onConfirmClicked() {
        if (isImageChanged) {
            uploadSelectedImage(selectedImageUri)
        } else {
            saveMessage()
        }
    }

    /**
     * Reads the current form state instead of the values passed in, and trims the title and
     * description before the title check. If neither delay radio is checked, delaySeconds keeps
     * its earlier value. On a failed title check the dialog stays open.
     */
    private fun saveMessage() {
        title = requireView().findViewById<AppCompatEditText>(org.zenvenix.creator.R.id.etMessageTitle).text?.trim().toString()
        description =
            requireView().findViewById<AppCompatEditText>(org.zenvenix.creator.R.id.etMessageDescription).text?.trim().toString()
        position = selectedPosition()
        if (requireView().findViewById<RadioButton>(org.zenvenix.creator.R.id.rb_on_next).isChecked) {
            delaySeconds = -1
        } else if (requireView().findViewById<RadioButton>(org.zenvenix.creator.R.id.rb_onDelay).isChecked) {
            // Throws NumberFormatException if the selected entry is not a plain integer.
            delaySeconds = (requireView().findViewById<AppCompatSpinner>(org.zenvenix.creator.R.id.spDelay).selectedItem as String).toInt()
        }
        if (validateTitle()) {
            onMessageSetListener.onMessageSet(title, description, position, delaySeconds, uploadedImagePath)
            dismissDialog()
        }
    }

    private fun showImageSourceDialog() {
        val dialog = AlertDialog.Builder(context, org.zenvenix.creator.R.style.IPSDKAlertDialogTheme)
        dialog.setTitle(getString(R.string.select_image_source))
        val options = arrayOf<CharSequence>(getString(R.string.capture_screenshot), getString(R.string.upload_from_device))

        dialog.setItems(options) { _, which ->
            when (which) {
                // Index 0 crops the local file from setMessageData, and index 1 goes through the
                // permission check to the gallery.
                0 -> cropLocalImage()
                1 -> checkPermissionAndPickImage()
            }
        }
        dialog.create().show()
    }

    private fun selectPositionRadio() {
        if (position == "top") {
            requireView().findViewById<RadioButton>(org.zenvenix.creator.R.id.position_top).isChecked = true
        } else if (position == "bottom") {
            requireView().findViewById<RadioButton>(org.zenvenix.creator.R.id.position_bottom).isChecked = true
        }
    }

    /**
     * Does nothing if the picker was not registered, since the launcher is used through a safe
     * call.
     */
    private fun launchGalleryIntent() {
        val intent = Intent(Intent.ACTION_GET_CONTENT)
        intent.type = "image/*"
        pickImageLauncher?.launch(intent)
    }

    private fun registerImagePicker() {
        // A cancelled pick, or a result without data, is ignored; a picked image goes through the
        // size check before cropping.
        pickImageLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == Activity.RESULT_OK) {
                val data = result.data ?: return@registerForActivityResult
                validateAndCrop(data.data)
            }
        }
    }

    /**
     * Resolves the URI to a file path to measure its size, and sends only files larger than 0 MB
     * and smaller than 5 MB to the cropper. A null URI is ignored.
     */
    private fun validateAndCrop(uri: Uri?) {
        if (uri != null) {
            val path = FilePathResolver.getPath(requireContext(), uri)
            val fileSizeInMB: Float = AppUtils.getFileSizeMb(path)

            // Only images larger than 0 MB and smaller than 5 MB go to the cropper
            if (fileSizeInMB > 0.0f && fileSizeInMB < 5.0f) {
                // Starting the cropper against this fragment sends its result to this fragment's
                // onActivityResult.
                CropImage.activity(uri).setGuidelines(CropImageView.Guidelines.ON).start(activityContext!!, this)
            } else {
                showImageSizeError(fileSizeInMB)
            }
        }
    }

    /**
     * Sizes below 1 MB at this point (0 or less, since anything between 0 and 5 MB was accepted)
     * get the corrupt-file message; sizes of 5 MB or more get the size-limit message.
     */
    private fun showImageSizeError(fileSizeInMB: Float) {
        activityContext?.let {
            SdkUiHelper.showTwoButtonDialog(
                it,
                if (fileSizeInMB < 1) getString(R.string.corrupt_file_validation_message) else getString(R.string.image_size_validation_message),
                getString(R.string.ipsdk_ok),
                "",
            ) { _, _ -> }
        }
    }

    /**
     * Uploads the cropped file, read from the URI's path as a PNG, under the session user's
     * organization id. The result comes back through onImageUploaded or onImageUploadError; when
     * there is no connection only a toast is shown and nothing is saved.
     */
    private fun uploadSelectedImage(uri: Uri?) {
        if (uri != null) {
            val file = File(uri.path)
            val requestFile = file.asRequestBody("image/png".toMediaTypeOrNull())
            if (AppUtils.isInternetConnected(activityContext)) {
                showProgress()
                imageUploadRepository.uploadImage(requestFile, "", appSessionManager.user.organizationId)
            } else {
                Toast.makeText(
                    activityContext,
                    getString(R.string.no_internet_message),
                    Toast.LENGTH_LONG,
                )
                    .show()
            }
        }
    }

    /**
     * Falls back to "top" when neither position radio is checked.
     */
    private fun selectedPosition(): String {
        if (requireView().findViewById<RadioButton>(org.zenvenix.creator.R.id.position_top).isChecked) {
            return "top"
        } else if (requireView().findViewById<RadioButton>(org.zenvenix.creator.R.id.position_bottom).isChecked) {
            return "bottom"
        }
        return "top"
    }

    /**
     * Only an empty title fails; saveMessage has already trimmed it, so a title of spaces alone
     * fails too.
     */
    private fun validateTitle(): Boolean {
        return if (title.isEmpty()) {
            Toast.makeText(activityContext, getString(R.string.msg_required_title), Toast.LENGTH_LONG).show()
            false
        } else {
            true
        }
    }

    /**
     * Checks and ensures the required storage permission is granted.
     *
     * This method verifies whether the permission to read external storage
     * is granted for the app. If the permission is not granted, it requests
     * the user for the permission at runtime.
     *
     * @return `true` if the permission is already granted, `false` if it was requested.
     */
    private fun ensureStoragePermission(): Boolean {
        // The request, when one is needed, is made through the fragment, so the answer comes back
        // to onRequestPermissionsResult with permissionRequestCode.
        val readExternalStorageGranted = ContextCompat.checkSelfPermission(
            requireActivity(),
            permission.READ_EXTERNAL_STORAGE,
        ) == PackageManager.PERMISSION_GRANTED

        val permissionsToRequest = mutableListOf<String>()

        if (!readExternalStorageGranted) {
            permissionsToRequest.add(permission.READ_EXTERNAL_STORAGE)
        }

        if (permissionsToRequest.isNotEmpty()) {
            requestPermissions(permissionsToRequest.toTypedArray(), permissionRequestCode)
            return false
        }

        return true
    }

    /**
     * Carries the saved values, or a close with no save, back to the caller.
     */
    interface OnMessageSetListener {
        fun onMessageSet(
            title: String,
            description: String,
            position: String,
            delaySeconds: Int,
            imageUrl: String?,
        )

        fun onDismiss()
    }
}
