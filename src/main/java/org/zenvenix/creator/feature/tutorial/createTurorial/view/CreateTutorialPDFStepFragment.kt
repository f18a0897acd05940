/*
 * Lets a user pick a PDF, preview it and save it as a tutorial step, either creating a new step in
 * a tour or updating an existing one. Saving validates the file, asks the repository for upload
 * details, then sends the file by one of two routes. When storage type is "ftp" it goes through
 * UploadFileUtils; otherwise it is split into blocks, uploaded in parallel with RxJava and
 * committed with a block list. A successful upload then posts or updates the step, whose settings
 * JSON carries the uploaded PDF URL. Upload state lives in the fragment's fields and is reset at
 * the start of each chunked upload.
 */
package org.zenvenix.creator.feature.tutorial.createTurorial.view

import GarroNia.OPEN_BRACE.ApiClient
import GarroNia.OPEN_BRACE.AppUtils
import GarroNia.OPEN_BRACE.BaseFragment
import GarroNia.OPEN_BRACE.Dialogs
import GarroNia.OPEN_BRACE.FilePathResolver
import GarroNia.OPEN_BRACE.SdkUiHelper
import GarroNia.OPEN_BRACE.ServerConfig
import GarroNia.OPEN_BRACE.StepCallback
import GarroNia.OPEN_BRACE.UploadCallback
import GarroNia.OPEN_BRACE.VideoUploadCallback

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.pdf.PdfRenderer
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.ParcelFileDescriptor
import android.util.Base64
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Toast

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.google.gson.Gson

import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.UnsupportedEncodingException
import java.net.URLEncoder
import java.nio.charset.Charset

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody

import org.zenvenix.creator.R
import org.zenvenix.creator.feature.ftpFileUpload.UploadFileUtils
import org.zenvenix.creator.feature.home.view.IPSDKHomeDialogActivity
import org.zenvenix.creator.feature.postStep.StepDataRepository
import org.zenvenix.creator.feature.videoStep.fragment.repository.VideoStepRepository
import org.zenvenix.creator.restapi.model.StepPostApiResponse
import org.zenvenix.creator.restapi.model.StepPostBody
import org.zenvenix.creator.restapi.model.TourPostTour
import org.zenvenix.creator.restapi.model.TourSteps
import org.zenvenix.creator.restapi.model.TutorialStepSettings
import org.zenvenix.creator.restapi.model.UploadInfo
import org.zenvenix.creator.restapi.model.User
import org.zenvenix.creator.restapi.model.VideoUploadResponse
import org.zenvenix.creator.util.AppSessionManager

import rx.Observable
import rx.Observer
import rx.Subscriber
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

import timber.log.Timber

/**
 * Host code must call setTour before a new step is saved, and setStepData before the view is
 * created when editing, because both are read during view setup and step saving.
 */
class CreateTutorialPDFStepFragment : BaseFragment() {
    private lateinit var rootView: View
    private lateinit var context: Context
    private var stepTitle: String = " "
    private var pdfPath: String? = null
    private lateinit var user: User
    private lateinit var sessionManager: AppSessionManager
    private lateinit var videoRepository: VideoStepRepository

    private lateinit var progressDialog: Dialog
    /**
     * Byte counters for the chunked upload; totalBytes is the file size at the start and
     * uploadedBytes grows as blocks finish, so the two together give the upload percentage.
     */
    private var totalBytes: Int = 0
    private var uploadedBytes: Int = 0
    private var blockCount: Int = 0
    private var bufferedStream: BufferedInputStream?=null
    private var fileStream: InputStream?=null
    /**
     * Encoded block ids in file order; the same list is what the commit request sends, so its
     * order fixes the order of bytes in the stored file.
     */
    private var blockIds = ArrayList<String>()
    private var chunkIndex: Int = 0
    /**
     * One deferred upload Observable per block, built in the same order as blockIds and run
     * together by uploadBlocks.
     */
    private var blockUploads = ArrayList<Observable<VideoUploadResponse>>()

    private lateinit var tour: TourPostTour
    private var tourSteps: TourSteps? = null
    /**
     * Set from the upload info response; buildSettingsJson only writes the PDF settings when this
     * is non-zero, so a step saved before any upload info arrives carries empty settings.
     */
    private var uploadedFileId = 0

    private lateinit var uploadButton: AppCompatButton
    private lateinit var deleteIcon: AppCompatImageView
    private lateinit var toolbar: Toolbar
    /**
     * Every pick is copied to this same file inside cacheDirName, so a new pick replaces the
     * previous local copy.
     */
    private val pdfFileName = "tutorial.pdf"
    private val cacheDirName = "MyGuideFiles"
    /**
     * Remote URL of the PDF, either loaded from the existing step's settings or taken from the
     * latest upload info; it is what gets stored in the step settings.
     */
    private var pdfUrl = ""
    /**
     * Becomes true once any PDF is validated, which makes the back button ask for confirmation
     * before leaving.
     */
    private var hasChanges = false
    /**
     * Set when the fragment's state is saved, for example when the app goes to the background;
     * while true, a finished save does not pop the back stack at once and onResume does it later.
     */
    private var saveRequested = false
    /**
     * Marks that the post or update call succeeded, so onResume knows a deferred navigation back
     * is still owed.
     */
    private var stepSaved = false
    private lateinit var progressBar: ProgressBar
    /**
     * Lets the host pass a PDF path before the user picks one; onSaveClicked uploads whatever path
     * is held here.
     */
    fun setPdfPath(pdfPath: String) {
        this.pdfPath = pdfPath
    }

    fun setTour(tour: TourPostTour) {
        this.tour = tour
    }

    /**
     * A non-null step switches the screen into edit mode: the title changes, the stored PDF is
     * shown and saving calls updateStep instead of postStep.
     */
    fun setStepData(stepData: TourSteps) {
        tourSteps = stepData
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The hosting activity is kept as the context for dialogs, repositories and file access
        // for the life of the view.
        context = requireActivity()
        rootView = inflater.inflate(R.layout.ipcdk_layout_upload_pdf_tutorial, container, false)
        sessionManager = AppSessionManager(context)
        user = sessionManager.user
        Timber.e(" Cdn  ")
        videoRepository = VideoStepRepository(context)
        createProgressDialog()
        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        initViews(view)
        setupToolbar()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Once state is saved, popping the back stack right away can fail, so this flag makes the
        // success callbacks leave navigation to onResume.
        saveRequested = true
    }

    override fun onResume() {
        super.onResume()
        // Navigates back only when a save finished while the state was saved; in every other case
        // the flag is just cleared so a stale value cannot block a later navigation.
        if (saveRequested && stepSaved) {
            saveRequested = false
            // The one-second delay lets the success toast show before the fragment is popped.
            Handler().postDelayed({ navigateBack() }, 1000L)
        } else {
            saveRequested = false
        }
    }

    private fun createProgressDialog() {
        progressDialog = Dialogs.createProgressDialog(context)
        progressDialog.setCancelable(false)
    }

    private fun showProgress() {
        if (!progressDialog.isShowing) progressDialog.show()
    }

    private fun hideProgress() {
        if (progressDialog.isShowing) progressDialog.dismiss()
    }

    private fun showProgressDialog() {
        if (!progressDialog.isShowing) {
            progressDialog.show()
        }
    }

    private fun dismissProgressDialog() {
        if (progressDialog.isShowing) {
            progressDialog.dismiss()
        }
    }

    private fun showStatus(message: String) {}

    /**
     * An empty message hides the text view in the progress dialog instead of showing a blank line.
     */
    private fun setDialogMessage(message: String) {
        val tvMessage = progressDialog.findViewById<AppCompatTextView>(R.id.tv_dialog_message)
        if (message.isEmpty()) tvMessage?.visibility = View.GONE else tvMessage?.visibility = View.VISIBLE
        tvMessage?.text = message
    }

    private fun initViews(view: View) {
        toolbar = view.findViewById(R.id.tb_upload_pdf)
        deleteIcon = view.findViewById(R.id.iv_pdfStep_delete)
        // In edit mode the stored settings give the PDF URL; the user's CDN signature is appended
        // so the remote file can be fetched for display.
        if (tourSteps != null) {
            val tutorialStepSettings = parseStepSettings()
            pdfUrl = tutorialStepSettings.pdfUrl
            displayPdf(tutorialStepSettings.pdfUrl + sessionManager.user.cdnSignature)
        }
        // These lookups go through this.view, which is already set when onViewCreated runs, so
        // initViews must not be moved into onCreateView.
        this.view?.findViewById<LinearLayout>(R.id.bt_createPDF_uploadButton)?.setOnClickListener {
            onUploadClicked(
                it
            )
        }
        this.view?.findViewById<AppCompatButton>(R.id.bt_pdfStep_save)?.setOnClickListener { onSaveClicked(it) }
        this.view?.findViewById<AppCompatImageView>(R.id.iv_pdfStep_delete)?.setOnClickListener { onDeleteClicked(it) }
    }

    private fun onUploadClicked(view: View) {
        openFilePicker()
    }

    private fun onSaveClicked(view: View) {
        val path = pdfPath
        if (path != null) {
            // Validation runs again at save time, so a file that has become too large or empty
            // since it was picked is rejected before any network call.
            if (validatePdf(path)) {
                uploadPdf()
                // Clears any flag left from an earlier saved state so that a save finishing in the
                // foreground navigates back immediately.
                saveRequested = false
            }
        }
        // A path that exists but fails validation already showed its own dialog, so this error
        // appears only when no PDF is held at all.
        if (path == null) {
            showError("Please select a valid PDF File.")
        }
    }

    private fun onDeleteClicked(view: View) {
        resetPdfPreview()
    }

    /**
     * Drops the held path and returns the preview area to its placeholder icon; a save after this
     * shows the "select a valid PDF" error.
     */
    private fun resetPdfPreview() {
        pdfPath = null
        requireView().findViewById<AppCompatImageView>(R.id.iv_uploadPDFView).visibility = View.VISIBLE
        requireView().findViewById<WebView>(R.id.wv_uploadPDFView).visibility = View.GONE
        requireView().findViewById<AppCompatImageView>(R.id.iv_pdfStep_delete).visibility = View.GONE
        view?.findViewById<AppCompatImageView>(R.id.iv_uploadPDFView)?.setImageResource(R.drawable.icsdk_ic_pdf)
        view?.findViewById<AppCompatImageView>(R.id.iv_uploadPDFView)?.setBackgroundColor(ContextCompat.getColor(context, R.color.ipsdk_color_transparent))
    }

    /**
     * Parses the existing step's step_settings JSON; a null tourSteps would pass null to Gson, so
     * this is only called after the null check in initViews.
     */
    private fun parseStepSettings(): TutorialStepSettings {
        val gson = Gson()
        return gson.fromJson(tourSteps?.step_settings, TutorialStepSettings::class.java)
    }

    private fun setupToolbar() {
        (requireActivity() as IPSDKHomeDialogActivity).getSupportActionBar()?.hide()
        toolbar.navigationIcon = resources.getDrawable(R.drawable.ipsdk_ic_back_arrow)
        val tvTitle = view?.findViewById<AppCompatTextView>(R.id.tv_title)
        if (tvTitle != null) {
            tvTitle.setText(R.string.icsdk_create_pdf_tutorial)
        }
        val tvTitleText = view?.findViewById<AppCompatTextView>(R.id.tv_title)
        // The title is set twice: the create text first, then replaced by the update text when a
        // step is being edited.
        if (tourSteps!=null && tvTitleText!=null){
            tvTitleText.setText(R.string.icsdk_update_pdf_tutorial)
        }

        toolbar.navigationIcon?.setTint(resources.getColor(R.color.black))
        toolbar.setNavigationOnClickListener { onBackClicked(it) }
    }

    private fun onBackClicked(view: View) {
        onBackPressed()
    }

    /**
     * After any validation the user must confirm discarding; otherwise the fragment is simply
     * popped.
     */
    override fun onBackPressed() {
        if (hasChanges) confirmDiscard() else navigateBack()
    }

    private fun displayPdf(url: String) {
        if (isLocalFile(url)) {
            // A local file that fails validation is not previewed and its path is cleared, so it
            // can never be saved.
            if (validatePdf(url)) renderPdfPreview(url) else pdfPath = null
        } else {
            showWebViewer(url)
        }
    }

    fun isLocalFile(url: String): Boolean {
        return !url.startsWith("http")
    }

    private fun showWebViewer(url: String) {
        view?.findViewById<AppCompatImageView>(R.id.iv_uploadPDFView)?.visibility = View.GONE
        view?.findViewById<WebView>(R.id.wv_uploadPDFView)?.visibility = View.VISIBLE
        view?.findViewById<AppCompatImageView>(R.id.iv_pdfStep_delete)?.visibility = View.VISIBLE
        // The full URL, including the appended CDN signature, is URL-encoded so its own query
        // string survives as a single parameter of the Google Docs viewer link.
        val encodedPath = URLEncoder.encode(url, "UTF-8")
        view?.findViewById<WebView>(R.id.wv_uploadPDFView)?.loadUrl(
            "https://docs.google.com/viewer?embedded=true&url=$encodedPath"
        )
    }

    private fun openFilePicker() {
        // On API levels above Lollipop, READ_EXTERNAL_STORAGE is checked first; older devices open
        // the picker directly.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) requestStoragePermission()
        else FilePathResolver.openPdfPicker(context, filePickerLauncher)
    }

    private fun requestStoragePermission() {
        when {
            // Granted opens the picker now; if the system says a rationale is due, the request
            // waits until the user confirms the dialog; otherwise the system prompt is shown
            // straight away.
            ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED -> FilePathResolver.openPdfPicker(context, filePickerLauncher)
            ActivityCompat.shouldShowRequestPermissionRationale(requireActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) -> showPermissionRationale { permissionLauncher.launch(Manifest.permission.READ_EXTERNAL_STORAGE) }
            else -> permissionLauncher.launch(Manifest.permission.READ_EXTERNAL_STORAGE)
        }
    }

    /**
     * Registered as a property so it is created before the fragment is started, which the Activity
     * Result API requires; a denial only shows a toast pointing to settings.
     */
    private val permissionLauncher: ActivityResultLauncher<String> =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            if (granted) FilePathResolver.openPdfPicker(context, filePickerLauncher)
            else Toast.makeText(requireContext(), getString(R.string.pemission_settings), Toast.LENGTH_LONG).show()
        }

    /**
     * Only a RESULT_OK result with a non-null data URI is handled; a cancel does nothing.
     */
    private val filePickerLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == Activity.RESULT_OK) {
                val uri = result.data?.data
                uri?.let { handlePickedUri(it) }
            }
        }

    private fun showPermissionRationale(onConfirm: (() -> Unit)? = null) {
        SdkUiHelper.showTwoButtonDialog(
            context,
            getString(R.string.camera_strorage_permission_required),
            getString(R.string.ipsdk_ok),
            getString(R.string.ipsdk_cancel)
        ) { _, which -> if (which == DialogInterface.BUTTON_POSITIVE) onConfirm?.invoke() }
    }

    private fun handlePickedUri(uri: Uri) {
        val inputStream = activity?.contentResolver?.openInputStream(uri)
        val cacheDir = File(context.cacheDir, cacheDirName)
        // Clears the old cache folder before creating it again; the picked PDF is then written
        // fresh under a fixed name.
        if (cacheDir.exists()) cacheDir.delete()
        cacheDir.mkdir()
        val file = File(cacheDir, pdfFileName)
        // The picked content is copied into app cache so the rest of the fragment can work with a
        // plain file path, as PdfRenderer, size checks and FileInputStream need.
        copyStream(inputStream!!, file)
        val path = file.path
        pdfPath = path
        if (SdkUiHelper.debugLogging) {
            Timber.e("pdfPath %s", file.path)
        }
        displayPdf(path)
    }

    /**
     * Copies in 1024-byte reads until read returns zero or less; errors are only logged, and both
     * streams are closed in the finally block even when copying stops early.
     */
    private fun copyStream(input: InputStream, outputFile: File) {
        var fos: FileOutputStream? = null
        try {
            fos = FileOutputStream(outputFile)
            val buffer = ByteArray(1024)
            var length: Int
            while (input.read(buffer).also { length = it } > 0) {
                fos.write(buffer, 0, length)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            try {
                fos?.close()
                input.close()
            } catch (e1: IOException) {
                e1.printStackTrace()
            }
        }
    }

    /**
     * Size is read in megabytes: 0 is treated as a corrupt file, 4.9 passes, and 5.0 or more shows
     * the size error. hasChanges is set whatever the outcome.
     */
    private fun validatePdf(path: String): Boolean {
        val fileSize = AppUtils.getFileSizeMb(path)
        hasChanges = true
        return if (fileSize == 0f) {
            showCorruptFileError()
            false
        } else if (fileSize < 5) {
            true
        } else {
            showPdfSizeError()
            false
        }
    }

    private fun showCorruptFileError() {
        SdkUiHelper.showTwoButtonDialog(
            context,
            getString(R.string.corrupt_file_validation_message),
            getString(R.string.ipsdk_ok),
            ""
        ) { _, _ -> }
    }

    private fun showPdfSizeError() {
        SdkUiHelper.showAlertDialog(
            context,
            getString(R.string.ipsdk_video_upload_failed),
            getString(R.string.pdf_size_validation_message),
            getString(R.string.ipsdk_ok),
            ""
        ) { dialogInterface: DialogInterface?, i: Int -> }
    }

    private fun confirmDiscard() {
        SdkUiHelper.showTwoButtonDialog(
            context,
            getString(R.string.discard_step),
            getString(R.string.ipsdk_ok),
            getString(R.string.ipsdk_cancel)
        ) { _, which -> if (which == DialogInterface.BUTTON_POSITIVE) navigateBack() }
    }

    /**
     * Renders only the first page into a bitmap at the page's own size and shows it as the
     * preview, with the delete icon made visible.
     */
    private fun renderPdfPreview(path: String) {
        val parcelFileDescriptor: ParcelFileDescriptor? = ParcelFileDescriptor.open(File(path), ParcelFileDescriptor.MODE_READ_ONLY)
        if (parcelFileDescriptor != null) {
            val pdfRenderer = PdfRenderer(parcelFileDescriptor)
            val page = pdfRenderer.openPage(0)
            val bitmap = Bitmap.createBitmap(page.width, page.height, Bitmap.Config.ARGB_8888)
            page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
            // MATRIX scale type draws the bitmap unscaled from the top-left corner of the image
            // view.
            view?.findViewById<AppCompatImageView>(R.id.iv_uploadPDFView)?.scaleType = ImageView.ScaleType.MATRIX
            view?.findViewById<AppCompatImageView>(R.id.iv_uploadPDFView)?.setBackgroundColor(ContextCompat.getColor(context, R.color.white))
            view?.findViewById<AppCompatImageView>(R.id.iv_uploadPDFView)?.setImageBitmap(bitmap)
            view?.findViewById<AppCompatImageView>(R.id.iv_pdfStep_delete)?.visibility = View.VISIBLE
        }
    }

    /**
     * Starts a save: asks the repository for upload details for a PDF, and the callback below
     * picks the transport once they arrive.
     */
    private fun uploadPdf() {
        val uploadCallback: UploadCallback = object : UploadCallback {

            override fun onUploadPath(msg: String?) {
                showError(msg)
                hideProgress()
            }

            override fun onUploadInfo(uploadInfo: UploadInfo?) {
                if (uploadInfo != null) {
                    // The file id is stored before uploading so buildSettingsJson will include the
                    // PDF settings when the step is posted.
                    uploadedFileId = uploadInfo.fileId?.toInt()!!
                    val path = pdfPath
                    if (path != null) {
                        Timber.e("PDF path " + uploadInfo.signedUrl)
                        pdfUrl = uploadInfo.fileUrl
                        Timber.e("Utl " + uploadInfo.fileUrl)
                        // The storage type chosen by ApiClient decides the route: "ftp" uses
                        // UploadFileUtils and the server base URL plus file name as the stored
                        // URL; any other value uses chunked upload to the signed URL.
                        if(ApiClient.storageType== "ftp") {
                            val uploadFileUtils = UploadFileUtils(context)
                            pdfUrl = ServerConfig.apiBaseUrl + uploadInfo.fileName
                            uploadFileUtils.setFileUploadListener(uploadListener)
                            uploadFileUtils.uploadFile(path, uploadInfo.fileId!!, "application/pdf")
                        }else{
                            // The qualified call reaches the fragment's method from inside the
                            // anonymous callback object.
                            this@CreateTutorialPDFStepFragment.uploadInChunks(path, uploadInfo.signedUrl)
                        }

                    }
                }
            }
        }
        // The progress dialog stays up across the whole chain (info request, upload, commit and
        // step post) until a success or error callback hides it.
        showProgress()
        videoRepository.setVideoInformationListener(uploadCallback)
        videoRepository.fetchVideoInfo("pdf", "application/pdf", user.organizationId)
    }

    private fun showProgressBar() {
        progressBar.visibility = View.VISIBLE
    }

    private fun hideProgressBar() {
        progressBar.visibility = View.GONE
    }

    /**
     * Resets all chunk state first so a second save does not reuse blocks or counters from an
     * earlier attempt.
     */
    private fun uploadInChunks(path: String, baseUrl: String) {
        blockIds = ArrayList<String>()
        blockUploads = ArrayList<Observable<VideoUploadResponse>>()
        totalBytes = 0
        uploadedBytes = 0
        blockCount = 0
        chunkIndex = 0
        try {
            fileStream = FileInputStream(path)
            bufferedStream = BufferedInputStream(fileStream)
            // available() on a freshly opened file stream gives the bytes left to read, used here
            // as the total for progress.
            totalBytes = bufferedStream!!.available()
            while (bufferedStream!!.available() > 0) {
                // Blocks are at most 524288 bytes; a 1,200,000-byte file gives blocks of 524288,
                // 524288 and 151424 bytes.
                val chunkSize = if (bufferedStream!!.available() > 524288) 524288 else bufferedStream!!.available()
                val buffer = ByteArray(chunkSize)
                bufferedStream!!.read(buffer, 0, chunkSize)
                // Ids are "Block-" plus the block index padded to six digits, then Base64 encoded,
                // so every id in the list has the same length; the first is built from
                // "Block-000000".
                val blockId = Base64.encodeToString(
                    ("Block-" + this.padNumber(blockIds.size, 6)).toByteArray(Charset.forName("UTF-8")),
                    Base64.DEFAULT
                )
                // blockCount counts blocks as they are built and is used only for the debug log.
                val blockNumber = ++blockCount
                if (SdkUiHelper.debugLogging) {
                    Timber.e("%s", blockNumber.toString())
                }
                blockIds.add(blockId)
                val block = createBlockUpload(baseUrl, buffer, blockId)
                blockUploads.add(block)
            }
            // Nothing is uploaded while reading; all block Observables are started together here
            // once the whole file has been split.
            uploadBlocks(baseUrl, blockUploads)
        } catch (e: FileNotFoundException) {
            if (SdkUiHelper.debugLogging) {
                Timber.e("Exception caught while preparing chunks ==>> %s", e.message)
            }
            handleUploadError()
        } catch (e: UnsupportedEncodingException) {
            if (SdkUiHelper.debugLogging) {
                Timber.e("Exception caught while preparing chunks ==>> %s", e.message)
            }
            handleUploadError()
        } catch (e: IOException) {
            if (SdkUiHelper.debugLogging) {
                Timber.e("Exception caught while preparing chunks ==>> %s", e.message)
            }
            handleUploadError()
        }
    }

    /**
     * Used only on the "ftp" route: completion goes straight to updating or posting the step,
     * since no block commit is needed there.
     */
    private val uploadListener: UploadFileUtils.FileUploadListener =
        object : UploadFileUtils.FileUploadListener {
            override fun onUploadComplete() {
                if (tourSteps != null) updateStep(tourSteps!!) else postStep()
            }

            override fun onUploadError(message: String?) {
                this@CreateTutorialPDFStepFragment.handleUploadError()
            }
        }

    private fun  uploadBlocks(baseUrl: String, blockUploads: ArrayList<Observable<VideoUploadResponse>>) {
        showProgress()
        // zip subscribes to every block upload and emits once all of them have emitted; its
        // combiner ignores the responses and returns blockIds, so the commit gets ids in file
        // order no matter which block finished first.
        Observable.zip(blockUploads) { blockIds }
            .doOnError { handleUploadError() }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(createUploadObserver(baseUrl))
    }

    /**
     * Picks the message by connectivity: a generic error when online, the no-internet message
     * otherwise.
     */
    private fun handleUploadError() {
        if (AppUtils.isInternetConnected(requireActivity())) SdkUiHelper.showMessageDialog(context, getString(R.string.some_thing_went_wrong))
        else SdkUiHelper.showMessageDialog(context, getString(R.string.no_internet_message))
        dismissProgressDialog()
    }

    private fun createUploadObserver(baseUrl: String): Observer<ArrayList<String>> = object : Observer<ArrayList<String>> {
        override fun onError(e: Throwable) {
            if (SdkUiHelper.debugLogging) {
                Timber.d("onError : " + e.message)
            }
            dismissProgressDialog()
        }

        override fun onCompleted() { }
        // All blocks are uploaded at this point, so the block list is committed; the progress
        // dialog is hidden here, and the step post that follows shows it again.
        override fun onNext(response: ArrayList<String>) {
            commitBlockList(baseUrl, response)
            dismissProgressDialog()
        }
    }

    /**
     * Observable.create defers the upload until zip subscribes; an error from uploadBlock reaches
     * the subscriber and ends the zip with an error.
     */
    private fun createBlockUpload(baseUrl: String, blockContents: ByteArray, blockId: String): Observable<VideoUploadResponse> {
        return Observable.create<VideoUploadResponse> { subscriber -> uploadBlock(blockContents, baseUrl, blockId, subscriber) }
            .doOnError { error: Throwable ->
                Observable.error<Any>(
                    IllegalStateException("executeUploadVideoAPI failed", error)
                )
            }
    }

    /**
     * Uploads one block and reports to its subscriber: onNext then onCompleted on success, onError
     * with the repository message on failure.
     */
    private fun uploadBlock(blockContents: ByteArray, baseUrl: String, blockId: String, subscriber: Subscriber<in VideoUploadResponse>) {
        showStatus("Uploading 0%")
        // Each block gets its own repository instance so the listener set below belongs to this
        // block only, even while other blocks upload at the same time.
        videoRepository = VideoStepRepository(context)
        videoRepository.setVideoUploadListener(object : VideoUploadCallback {
            override fun onVideoUploaded(response: VideoUploadResponse?) {
                subscriber.onNext(response)
                subscriber.onCompleted()
                uploadedBytes += blockContents.size
                // Progress is uploaded over total bytes; after the first 524288-byte block of a
                // 1,200,000-byte file this is about 43.7, shown as 43%.
                val percent = (uploadedBytes.toFloat() / totalBytes) * 100
                if (SdkUiHelper.debugLogging) {
                    Timber.e("%s", percent.toString())
                }
                this@CreateTutorialPDFStepFragment.showStatus("Uploading ${percent.toInt()}%")
            }

            override fun onVideoUploadError(msg: String?) {
                subscriber.onError(Throwable(msg))
            }
        })
        // The block goes to the signed URL with the "comp=block" operation and its id; the same
        // base URL later takes the commit.
        videoRepository.uploadVideo(
            "$baseUrl&comp=block&blockId=$blockId",
            RequestBody.create("".toMediaTypeOrNull(), blockContents),
            false
        )
    }

    /**
     * Builds the block list XML, with each id in a Latest element in the given order, and sends it
     * with the "comp=blocklist" operation so the uploaded blocks become one file.
     */
    fun commitBlockList(baseUrl: String, blockIdList: ArrayList<String>) {
        val builder = StringBuilder()
        builder.append("<?xml version='1.0' ?><BlockList>")
        // With three blocks the body holds three Latest entries, from the id for index 0 to the id
        // for index 2.
        for (blockId in blockIdList) { builder.append("<Latest>").append(blockId).append("</Latest>") }
        builder.append("</BlockList>")
        val commitBlockUrl = "$baseUrl&comp=blocklist"
        val body = RequestBody.create("".toMediaTypeOrNull(), builder.toString())
        videoRepository = VideoStepRepository(context)
        videoRepository.setVideoUploadListener(object : VideoUploadCallback {
            override fun onVideoUploaded(response: VideoUploadResponse?) {
                // A successful commit ends the file upload; the step is then saved with pdfUrl in
                // its settings, updating it when one is being edited and posting it otherwise.
                if (tourSteps != null) updateStep(tourSteps!!) else postStep()
            }

            override fun onVideoUploadError(msg: String?) {
                dismissProgressDialog()
                hideProgress()
                showError(msg)
            }
        })
        videoRepository.uploadVideo(commitBlockUrl, body, true)
    }

    /**
     * Creates a new step in the tour; on success it marks the step saved and navigates back,
     * unless the state was saved, in which case onResume navigates.
     */
    private fun postStep() {
        val stepResponseInterface = object : StepCallback {
            override fun onStepPosted(stepPostApiResponse: StepPostApiResponse) {
                hideProgress()
                showToast(getString(R.string.step_added_successfully))
                stepSaved = true
                // popBackStack after the state has been saved can throw, which is why navigation
                // waits for onResume in that case.
                if (!saveRequested) navigateBack()
            }
            override fun onError(msg: String?) {
                showError(msg)
                hideProgress()
            }
        }
        showProgress()
        showStatus("Uploading")
        val repository = StepDataRepository(context)
        repository.setResponseInterface(stepResponseInterface)
        repository.postStep(buildNewStepBody())
    }

    /**
     * Same flow as postStep but sends an update for the step being edited, keeping its id and
     * order.
     */
    private fun updateStep(steps: TourSteps) {
        val stepResponseInterface = object : StepCallback {
            override fun onStepPosted(stepPostApiResponse: StepPostApiResponse) {
                hideProgress()
                showToast(getString(R.string.step_updated_successfully))
                stepSaved = true
                if (!saveRequested) navigateBack()
            }

            override fun onError(msg: String?) {
                showError(msg)
                hideProgress()
            }
        }
        showProgress()
        showStatus("Uploading")
        val repository = StepDataRepository(context)
        repository.setResponseInterface(stepResponseInterface)
        repository.updateStep(buildUpdateStepBody(steps))
    }

    /**
     * Pops this fragment; an exception, for example when no activity is attached, is only logged.
     */
    private fun navigateBack() {
        try {
            requireActivity().supportFragmentManager.popBackStack()
        } catch (e: Exception) {
            Timber.d("Exception caught during navigate to back %s", e.message)
        }
    }

    /**
     * Body for a new step; tour must have been set, and the settings JSON carries the PDF URL and
     * size.
     */
    private fun buildNewStepBody(): StepPostBody {
        val stepPostBody = StepPostBody()
        stepPostBody.tour_id = tour.tour_id
        stepPostBody.step_title = stepTitle
        stepPostBody.step_description = ""
        stepPostBody.step_image = 0
        stepPostBody.step_type =  "textSlide"
        stepPostBody.step_settings = buildSettingsJson()
        stepPostBody.step_screen = 0
        stepPostBody.step_url = "https://google.com"
        stepPostBody.step_audio =  "https://google.com"
        stepPostBody.step_audio_text = stepTitle
        stepPostBody.step_video_id = 0
        // The new step goes after the existing ones: a tour with 3 steps gives order 4.
        stepPostBody.step_order = tour.steps.size + 1
        return stepPostBody
    }

    private fun buildUpdateStepBody(steps: TourSteps): StepPostBody {
        val stepPostBody = StepPostBody()
        // The tour id and order come from the step being edited, so updating keeps its place in
        // the tour.
        stepPostBody.tour_id = steps.tour_id.toInt()
        stepPostBody.step_id = steps.step_id
        stepPostBody.step_title = stepTitle
        stepPostBody.step_image = 0
        stepPostBody.step_description = ""
        stepPostBody.step_type =  "textSlide"
        stepPostBody.step_settings = buildSettingsJson()
        stepPostBody.step_screen = 0
        stepPostBody.step_url = "https://google.com"
        stepPostBody.step_audio =   "https://google.com"
        stepPostBody.step_audio_text = stepTitle
        stepPostBody.step_video_id = 0
        stepPostBody.step_order = steps.step_order.toInt()
        return stepPostBody
    }

    private val stepDimension = "100"

    /**
     * Serialises TutorialStepSettings to JSON; the PDF fields are filled only after upload info
     * has set uploadedFileId.
     */
    private fun buildSettingsJson(): String {
        val json: String
        val settings = TutorialStepSettings()
        // Width and height are both the string "100" from stepDimension.
        if (uploadedFileId != 0) {
            settings.stepType = "pdf"
            settings.pdfUrl = pdfUrl
            settings.stepWidth = stepDimension
            settings.stepHeight = stepDimension
        }
        val gson = Gson()
        json = gson.toJson(settings)
        return json
    }

    /**
     * Left-pads with zeros up to length; padNumber(7, 6) gives "000007", and a number already as
     * long as length or longer is returned unchanged.
     */
    fun padNumber(n: Int, length: Int): String {
        var number = n
        val ans = StringBuilder(number.toString() + "")
        while (ans.length < length) {
            ans.insert(0, "0")
        }
        return ans.toString()
    }
}
