/*
 * Lets the user draw rectangles, circles, rounded rectangles and blur regions over a loaded
 * picture, move, resize and delete them, title the picture, and save the result. Touches on
 * selectedImageView fill downX/downY/moveX/moveY, updateShapePreview outlines the drag on
 * borderView, and finishShape appends a ShapeHolder to shapes. refreshEditor rebuilds editedBitmap
 * from sourceBitmap, recreates one overlay FrameLayout per shape in layout_views and installs a
 * ShapesDrawable that darkens everything outside the shapes and blurs blur regions. Undo and redo
 * move holders between shapes and removedShapes. Saving captures mainLayout as a JPEG, serialises
 * a ShapeHolderDTO, then calls ImageEditListener or uploads the image and updates the tour step.
 */
package org.zenvenix.creator.feature.imageStep.view.fragment

import android.Manifest
import android.annotation.SuppressLint
import android.app.ProgressDialog
import android.content.Context
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PorterDuff
import android.graphics.RectF
import android.graphics.Region
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.renderscript.Allocation
import android.renderscript.Element
import android.renderscript.RenderScript
import android.renderscript.ScriptIntrinsicBlur
import android.util.DisplayMetrics
import android.view.GestureDetector
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.Toast
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import okhttp3.RequestBody
import org.json.JSONObject
import org.zenvenix.creator.R
import org.zenvenix.creator.feature.home.view.IPSDKHomeDialogActivity
import org.zenvenix.creator.feature.imageStep.view.adpter.DrawOptionAdapter
import org.zenvenix.creator.feature.postStep.StepDataRepository
import org.zenvenix.creator.feature.uploadImage.UploadImageRepository
import org.zenvenix.creator.restapi.model.ShapeHolder
import org.zenvenix.creator.restapi.model.ShapeHolderDTO
import org.zenvenix.creator.restapi.model.StepImageUploadData
import org.zenvenix.creator.restapi.model.StepPostApiResponse
import org.zenvenix.creator.restapi.model.StepPostBody
import org.zenvenix.creator.restapi.model.StrokeColor
import org.zenvenix.creator.restapi.model.TourSteps
import org.zenvenix.creator.restapi.model.User
import org.zenvenix.creator.util.AppSessionManager
import GarroNia.OPEN_BRACE.ActionAdapter
import GarroNia.OPEN_BRACE.AppUtils
import GarroNia.OPEN_BRACE.BaseFragment
import GarroNia.OPEN_BRACE.Constants
import GarroNia.OPEN_BRACE.ImageLoader
import GarroNia.OPEN_BRACE.SdkUiHelper
import GarroNia.OPEN_BRACE.StepCallback
import GarroNia.OPEN_BRACE.StepImageUploadListener
import timber.log.Timber

/**
 * Editor screen. onClick serves the undo, redo and save controls, onTouch drags the draw-options
 * panel, and onTitleSave receives the result of the title dialog opened by openTitleDialog.
 */
@SuppressLint("ClickableViewAccessibility")
class ImageEditorFragment : BaseFragment(),
    TitleFragmentDialog.OnTitleSaveListener,
    View.OnTouchListener,
    View.OnClickListener {
    /**
     * Acts as a sticky 0/1 flag. hasChanges sets it to 1 the first time shapes or a title exist,
     * so a later state with no shapes and no title still counts as changed and confirmDiscard
     * still asks before closing.
     */
    private var hadChanges = 0
    /**
     * Working bitmap shown in selectedImageView. setSourceBitmap recreates it on every refresh,
     * ShapesDrawable writes blurred regions into it through editCanvas, and scaleTouchPoint maps
     * view coordinates onto its pixel size.
     */
    private var editedBitmap: Bitmap? = null
    private var editCanvas: Canvas? = null
    /**
     * The bitmap handed to setSourceBitmap. It is stored before any scaling, so every
     * refreshEditor call starts again from the same picture and the doubling in setSourceBitmap
     * never compounds.
     */
    private var sourceBitmap: Bitmap? = null
    /**
     * Base bitmap given to each preview ShapeDrawable. It is cleared together with blurCanvas in
     * refreshEditor and restoreShapes, and only when both canvases are non-null.
     */
    private var shapesBitmap: Bitmap? = null
    private var shapesCanvas: Canvas? = null
    private var originalMap: Bitmap? = null
    /**
     * Holds the canvas most recently passed to ShapesDrawable.draw, so refreshEditor and
     * restoreShapes can clear it before the next overlay is installed.
     */
    private var blurCanvas: Canvas? = null
    /**
     * Measured size of selectedImageView, filled by setupCanvasMeasure. scaleWidthByRatio and
     * scaleHeightByRatio use it as the target size when converting coordinates saved against
     * another canvas size.
     */
    internal var canvasHeight = 0
    internal var canvasWidth = 0
    /**
     * The ACTION_DOWN point mapped into editedBitmap pixels. It is null when the touch fell
     * outside the image view, and it is only read by the debug log in updateShapePreview.
     */
    private var touchStartPoint: TouchPoint? = null
    private var paint: Paint? = null
    /**
     * Shared offsets for three separate gestures: the shape drag (view position minus raw touch),
     * the rotate handle (screen centre of the shape) and the title drag. Each gesture sets them on
     * its own ACTION_DOWN, so a gesture that skips ACTION_DOWN reads values left by another.
     */
    private var dX = 0f
    private var dY = 0f
    /**
     * Records the last title action seen by handleTitleDrag, either ACTION_DOWN or ACTION_MOVE.
     */
    private var titleTouchMode = 0
    /**
     * View coordinates of the current drawing drag, written by the selectedImageView listener. The
     * resize handle writes its own handle-local coordinates into these same fields.
     */
    private var downX = 0
    private var downY = 0
    private var moveX = 0
    private var moveY = 0
    private var lastTouchX = 0
    private var actionAdapter: ActionAdapter? = null
    internal var titleView // title view
            : AppCompatTextView? = null
    internal var selectedImageView // image view contain selected image
            : AppCompatImageView? = null
    private var drawingPane // used for draw operation
            : AppCompatImageView? = null
    private var borderView: AppCompatImageView? = null
    private var toolbar: Toolbar? = null
    internal var mainLayout: RelativeLayout? = null
    private var layout_views: FrameLayout? = null
    private var opacitySeekBar: SeekBar? = null
    var logo: AppCompatImageView? = null
    private var blurSeekBar: SeekBar? = null
    internal var blurSeekBarContainer: ConstraintLayout? = null
    internal var opacityContainer: ConstraintLayout? = null
    private var titleText: String? = null // title of selected image
    private var progressCount_opacity: AppCompatTextView? = null
    private var progressCount_blur: AppCompatTextView? = null
    private var optionList: RecyclerView? = null
    private var drawOptions: RecyclerView? = null
    private var selectActionText: AppCompatTextView? = null
    private var drawOptionsRoot: ConstraintLayout? = null
    private var drawOptionsMove: AppCompatImageView? = null
    private var undoIcon: AppCompatImageView? = null
    private var redoIcon: AppCompatImageView? = null
    private var saveText: AppCompatTextView? = null
    private var editorContainer: ConstraintLayout? = null
    private var colorContainer: FrameLayout? = null
    /**
     * Double-tap tracking for shape overlays. A second ACTION_DOWN within 300 ms of the first
     * clears lastTap, and any other ACTION_DOWN sets it and restamps the time.
     */
    private var lastTap = false
    private var lastTapTimestamp: Long = 0
    private var imageUri: Uri? = null
    /**
     * The move point mapped into editedBitmap pixels by updateShapePreview. It is only written and
     * logged.
     */
    private var scaledDownX = 0
    private var scaledDownY = 0
    /**
     * Active tool id compared against the TOOL_ constants. -1 means no drawing tool, and
     * finishShape then just clears the preview. onCreate starts on TOOL_RECTANGLE. Internal
     * visibility lets other classes in the module change it.
     */
    internal var currentTool = -1
    private var mContext: Context? = null
    /**
     * Stroke colour for new shapes and for the preview paint. applyColor updates it, and
     * currentColor prefers the selected shape's colour over it.
     */
    private var drawColor = 0
    private var titleColor = 0
    private var canvasRect: RectF? = null
    private var shapeRect: RectF? = null
    private var tourStep: TourSteps? = null
    /**
     * Ordered shape list. The last element is what undo removes first. refreshEditor rebuilds
     * overlays in this order, and lookups with indexOf and remove rely on ShapeHolder equality.
     */
    private val shapes: MutableList<ShapeHolder> = ArrayList()
    /**
     * Redo stack. undo and removeShape push onto it, and redo pops from its end back onto shapes.
     */
    private val removedShapes: MutableList<ShapeHolder> = ArrayList()
    var gestureDetector: GestureDetector? = null
    /**
     * Saved shape settings waiting to be applied. When non-null it keeps setSourceBitmap from
     * parsing tourStep settings again, and it stops updateActionButtons from forcing the default
     * opacity.
     */
    var pendingDto: ShapeHolderDTO? = null
    var shapesLoaded = false
    /**
     * Overlay layout being moved, resized or rotated. The shared touch listener resolves it lazily
     * by matching tags on the first event and clears it on ACTION_UP so the next gesture finds its
     * own layout.
     */
    var activeShapeLayout: FrameLayout? = null
    /**
     * Real display size read in onCreate and stored in the saved ShapeHolderDTO.
     */
    private var deviceHeight = 0
    private var deviceWidth = 0
    private var progressDialog: ProgressDialog? = null
    private var screenWidth = 0
    private var screenHeight = 0
    private var fragmentArgs: Bundle? = null
    /**
     * Set by the opacity seek bar's change callback whenever the progress changes. Once true,
     * updateActionButtons no longer resets the opacity to 25.
     */
    private var blurProgressSet = false
    /**
     * Offset between the draw-options panel and the finger, taken on ACTION_DOWN in onTouch.
     */
    private var panelDX = 0
    private var panelDY = 0
    private var editListener // save edited image listener
            : ImageEditListener? = null
    private var baseImagePath: String? = null
    private var user: User? = null
    private var sessionManager: AppSessionManager? = null
    /**
     * Appended directly to tourStep.image_url when the step image is loaded.
     */
    private var cdnSignature: String? = null
    private var stepRepository: StepDataRepository? = null
    private var uploadRepository: UploadImageRepository? = null

    /**
     * Builds a non-cancellable wait dialog. It needs mContext, which onCreate sets, and it must
     * run before loadImage calls showProgress.
     */
    private fun setupProgressDialog() {
        progressDialog = ProgressDialog(mContext)
        progressDialog!!.setMessage(mContext!!.resources.getString(R.string.ipsdk_please_wait)) // Setting Message
        progressDialog!!.setCancelable(false)
        progressDialog!!.setProgressStyle(android.R.style.Widget_ProgressBar_Small)
    }

    /**
     * Skips showing when the dialog is missing, already showing, or the host activity is
     * finishing, so repeated calls do not stack dialogs.
     */
    private fun showProgress() {
        if (progressDialog != null && !progressDialog!!.isShowing && !requireActivity().isFinishing) {
            progressDialog!!.show()
        }
    }

    private fun hideProgress() {
        if (progressDialog != null && progressDialog!!.isShowing) {
            progressDialog!!.dismiss()
        }
    }

    /**
     * Requires the host to be an IPSDKHomeDialogActivity; the cast fails otherwise. It hides that
     * activity's action bar and routes the toolbar back arrow through confirmDiscard, the same
     * path as onBackPressed.
     */
    private fun setupToolbar() {
        val actionBar = (requireActivity() as IPSDKHomeDialogActivity).supportActionBar
        actionBar?.hide()
        toolbar?.navigationIcon = resources.getDrawable(R.drawable.ipsdk_ic_back_arrow)
        toolbar?.setNavigationOnClickListener { confirmDiscard() }
    }

    /**
     * Finds every view used later. All other setup steps dereference these fields, so it must run
     * first in onCreateView. The title and colour picker container start hidden, and undo, redo
     * and save are routed to onClick.
     */
    private fun bindViews(viewRoot: View) {
        //     init the views
        titleView = viewRoot.findViewById(R.id.tv_title)
        selectedImageView = viewRoot.findViewById(R.id.iv_selected_image)
        drawingPane = viewRoot.findViewById(R.id.drawingPaneCustom)
        borderView = viewRoot.findViewById(R.id.ImageBorderPan)
        toolbar = viewRoot.findViewById(R.id.toolbar)
        mainLayout = viewRoot.findViewById(R.id.rl_main)
        layout_views = viewRoot.findViewById(R.id.container_views)
        opacitySeekBar = viewRoot.findViewById(R.id.seekBar)
        logo = viewRoot.findViewById(R.id.myguide_logo)
        blurSeekBar = viewRoot.findViewById(R.id.blur_seekBar)
        blurSeekBarContainer = viewRoot.findViewById(R.id.blur_seekBarContainer)
        opacityContainer = viewRoot.findViewById(R.id.ll_opacity)
        progressCount_opacity = viewRoot.findViewById(R.id.progress_count_opacity)
        progressCount_blur = viewRoot.findViewById(R.id.progress_count_blur)
        selectActionText = viewRoot.findViewById(R.id.tv_select_action)
        drawOptions = viewRoot.findViewById(R.id.rv_drawOptions)
        drawOptionsRoot = viewRoot.findViewById(R.id.cv_drawOptions_root)
        drawOptionsMove = viewRoot.findViewById(R.id.iv_drawOptions_move)
        redoIcon = viewRoot.findViewById(R.id.iv_edit_redo)
        undoIcon = viewRoot.findViewById(R.id.iv_edit_undo)
        saveText = viewRoot.findViewById(R.id.tv_edit_save)
        editorContainer = viewRoot.findViewById(R.id.cv_imageEditor_container)
        titleView?.setVisibility(View.GONE)
        layout_views?.setVisibility(View.VISIBLE)
        colorContainer = viewRoot.findViewById(R.id.fl_imageEditor_color)
        colorContainer?.setVisibility(View.GONE)

//        attach listeners
        redoIcon?.setOnClickListener(this)
        undoIcon?.setOnClickListener(this)
        saveText?.setOnClickListener(this)
    }

    /**
     * The bar ranges 0..90, and drawingPane alpha is progress/100, so the overlay reaches at most
     * 0.9 opacity. For example, progress 25 gives alpha 0.25 and, through setOpacityLabel, the
     * label 25*100/90 = 27%.
     */
    private fun setupOpacitySeekBar() {
        opacitySeekBar?.setMax(MAX_OPACITY)
        opacitySeekBar?.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                setOpacityLabel(progress)
                drawingPane!!.alpha = progress.toFloat() / 100
                blurProgressSet = true
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {}
            override fun onStopTrackingTouch(seekBar: SeekBar) {}
        })
    }

    /**
     * Each change schedules refreshEditor 100 ms later on the main looper. ShapesDrawable reads
     * the radius from blurSeekBar.progress when it draws. The maximum of 25 matches the largest
     * radius ScriptIntrinsicBlur accepts, while a progress of 0 is rejected by setRadius and ends
     * in the logged exception in ShapesDrawable.draw.
     */
    private fun setupBlurSeekBar() {
        blurSeekBar?.setMax(MAX_BLUR)
        blurSeekBar?.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                Handler().postDelayed(Runnable {
                    refreshEditor()
                }, 100)
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {}
            override fun onStopTrackingTouch(seekBar: SeekBar) {}
        })
    }


    /**
     * Shows the wait dialog, then loads asynchronously. When the bitmap arrives it becomes the
     * source bitmap, the canvas size is measured, and the dialog is hidden.
     */
    private fun loadImage(imagePath: String) {
        showProgress()
        val imageView = selectedImageView
        if (imageView != null) {
            ImageLoader.load(requireActivity(), imagePath, imageView, object : ImageLoader.ImageLoadCallback {
                override fun onImageLoaded(bitmap: Bitmap) {
                    setSourceBitmap(null, bitmap)
                    setupCanvasMeasure()
                    hideProgress()
                }
            })
        }
    }

    /**
     * Sets the save label, the undo and redo tints and the default opacity. The label reads "done"
     * only when a shape is selected and there is no tourStep. Undo is active when shapes is
     * non-empty, redo when removedShapes is non-empty.
     */
    private fun updateActionButtons() {
        if (selectedShape() == null) {
            saveText?.text = resources.getString(R.string.ipsdk_save)
        } else if (tourStep != null) {
            saveText?.text = resources.getString(R.string.ipsdk_save)
        } else {
            saveText?.text = resources.getString(R.string.ipsdk_done)
        }
        if (shapes.size > 0) {
            tintIcon(undoIcon, R.color.ipsdk_icon_color)
            // Gives the first drawn shape a visible overlay. The opacity becomes 25 only for a
            // single non-blur shape, with an empty redo stack, no pending DTO and no earlier
            // opacity change. For example, drawing one rectangle in a fresh editor moves the bar
            // from 0 to 25.
            if (!blurProgressSet && shapes.size == 1 && shapes[0].shapeType != "blur_effect" && removedShapes.size < 1
                && pendingDto == null
            ) {
                opacitySeekBar!!.progress = 25
            }
        } else {
            tintIcon(undoIcon, R.color.ipsdk_toolbar_inactive)
        }
        if (removedShapes.size > 0) {
            tintIcon(redoIcon, R.color.ipsdk_icon_color)
        } else {
            tintIcon(redoIcon, R.color.ipsdk_toolbar_inactive)
        }
    }

    /**
     * SRC_IN replaces every opaque pixel of the icon with the resolved colour, which is how the
     * active and inactive states are shown.
     */
    private fun tintIcon(view: AppCompatImageView?, color: Int) {
        if (view != null) {
            view.setColorFilter(ContextCompat.getColor(mContext!!, color), PorterDuff.Mode.SRC_IN)
        }
    }

    /**
     * A null or empty title hides titleView instead of showing an empty label.
     */
    private fun updateTitle(titleText: String?) {
        if (titleText != null && titleText.length > 0) {
            titleView?.visibility = View.VISIBLE
            titleView?.text = titleText
        } else {
            titleView?.visibility = View.GONE
        }
    }


    /**
     * The last shape is pushed onto removedShapes before it is removed, since both steps read
     * shapes[size-1]. Children of mainLayout tagged with it are removed. refreshEditor then
     * rebuilds layout_views from the shortened list, which drops the shape's overlay.
     */
    private fun undo() {
        if (shapes.size > 0) {
            removedShapes.add(shapes[shapes.size - 1])
            for (i in 0 until mainLayout!!.getChildCount()) {
                if (mainLayout!!.getChildAt(i).tag != null) {
                    val layoutTag: Any = mainLayout!!.getChildAt(i).tag
                    if (layoutTag == shapes[shapes.size - 1]) {
                        mainLayout!!.removeView(mainLayout!!.getChildAt(i))
                    }
                }
            }
            shapes.removeAt(shapes.size - 1)
            refreshEditor()
        }
    }

    /**
     * Moves the newest removed shape back to the end of shapes. refreshEditor recreates its
     * overlay and the darkening mask.
     */
    private fun redo() {
        if (removedShapes.size > 0) {
            shapes.add(removedShapes[removedShapes.size - 1])
            removedShapes.removeAt(removedShapes.size - 1)
            refreshEditor()
        }
    }

    /**
     * Rescales a coordinate saved against savedCanvasWidth to the current canvasWidth. For
     * example, value 100 saved on a 400-wide canvas becomes 200 on an 800-wide one.
     */
    internal fun scaleWidthByRatio(value: Float, savedCanvasWidth: Float): Float {
        return value * canvasWidth / savedCanvasWidth
    }

    internal fun scaleHeightByRatio(value: Float, savedCanvasHeight: Float): Float {
        return value * canvasHeight / savedCanvasHeight
    }

    /**
     * Returns null for points left of or above the view and for points beyond its size; a point
     * equal to the width or height is still accepted. Coordinates scale by bitmap size over view
     * size. For example, with a 500-px view over a 1000-px bitmap, x 120 becomes 240. mapBitmap
     * must be non-null.
     */
    private fun scaleTouchPoint(src: ImageView?, mapBitmap: Bitmap?, x: Int, y: Int): TouchPoint? {
        if (x < 0 || y < 0 || x > src!!.width || y > src.height) return null
        val imageBitmap = mapBitmap!!
        val mapWidth = imageBitmap.width
        val mapHeight = imageBitmap.height
        val viewWidth = src.width
        val viewHeight = src.height
        val scaledX = (x * (mapWidth.toDouble() / viewWidth)).toInt()
        val scaledY = (y * (mapHeight.toDouble() / viewHeight)).toInt()
        return TouchPoint(scaledX, scaledY)
    }

    /**
     * Draws the live outline while dragging. Points within 10 px of the top or left edge, or past
     * the view, are ignored. The rectangle comes from downX/downY/moveX/moveY in view coordinates
     * and not from the x/y passed in. When currentTool matches none of the four drawing tools,
     * nothing is drawn.
     */
    private fun updateShapePreview(src: ImageView, mapBitmap: Bitmap?, x: Int, y: Int) {
        onTransformIdle(src)
        //        start drawing on touch screen
        if (x < 10 || y < 10 || x > src.width || y > src.height) return
        val imageBitmap = mapBitmap!!
        val mapWidth = imageBitmap.width
        val mapHeight = imageBitmap.height
        val viewWidth = src.width
        val viewHeight = src.height
        scaledDownX = (x * (mapWidth.toDouble() / viewWidth)).toInt()
        scaledDownY = (y * (mapHeight.toDouble() / viewHeight)).toInt()
        // touchStartPoint is dereferenced only when debug logging is on. It is null when
        // ACTION_DOWN fell outside the view.
        if (SdkUiHelper.debugLogging) Timber.d("X- ${touchStartPoint!!.x} Y -${touchStartPoint!!.y} X down -$scaledDownX Y Down -$scaledDownY")
        var shapeHolder = ShapeHolder()
        // A fresh 8-px stroke paint is stored in the paint field here, and ShapeDrawable.draw
        // reads that field. The preview therefore draws with the colour that was current at the
        // latest move.
        if (currentTool != -1) {
            shapeHolder = ShapeHolder()
            paint = Paint()
            paint!!.setStyle(Paint.Style.STROKE)
            paint!!.setColor(drawColor)
            paint!!.setStrokeWidth(8f)
            shapeHolder.left = downX.toFloat()
            shapeHolder.top = downY.toFloat()
            shapeHolder.right = moveX.toFloat()
            shapeHolder.bottom = moveY.toFloat()
        }
        when (currentTool) {
            TOOL_ROUNDED_RECT -> {
                shapeHolder.shapeType = "rounded_rectangle"
                createShapeDrawable(downX, downY, moveX, moveY, shapeHolder)
            }
            TOOL_CIRCLE -> {
                shapeHolder.shapeType = "circle"
                createShapeDrawable(downX, downY, moveX, moveY, shapeHolder)
            }
            TOOL_RECTANGLE -> {
                shapeHolder.shapeType = "rectangle"
                createShapeDrawable(downX, downY, moveX, moveY, shapeHolder)
            }
            TOOL_BLUR -> {
                shapeHolder.shapeType = "blur_effect"
                createShapeDrawable(downX, downY, moveX, moveY, shapeHolder)
            }
        }
    }

    /**
     * Point structure to store image scaled down points
     */
    inner class TouchPoint(var x: Int, var y: Int)

    /**
     * Background drawable to handle blurring and shape drawing operations
     */
    inner class ShapesDrawable(res: Resources?, bitmap: Bitmap?, shapeHolders: List<ShapeHolder>) :
        BitmapDrawable(res, bitmap) {
        /**
         * Collects every outline drawn so far during one draw call and is reset at the start of
         * each call, so each DIFFERENCE clip excludes all earlier shapes as well.
         */
        private val clipPath = Path()
        /**
         * Holds the same list object the fragment passes in, so changes to the fragment's shapes
         * are visible at the next draw.
         */
        private var shapes: List<ShapeHolder> = ArrayList()

        /**
         * Draws the base bitmap, then, for each shape, adds its rotated outline to clipPath and
         * clips that outline away. overlayPaint is transparent, so those drawPath calls leave no
         * mark. The final black fill therefore lands only outside all shape outlines, and
         * drawingPane alpha sets how dark it looks. blur_effect entries add nothing to the clip.
         */
        override fun draw(canvas: Canvas) {
            super.draw(canvas)
            val overlayPaint = Paint()
            overlayPaint.setStyle(Paint.Style.FILL)
            overlayPaint.setColor(Color.TRANSPARENT)
            // The canvas reference is kept so refreshEditor and restoreShapes can clear it later.
            blurCanvas = canvas
            blurCanvas!!.save()
            clipPath.reset()
            for (i in shapes.indices) {
                val rect = RectF(
                    shapes[i].left, shapes[i].top,
                    shapes[i].left + shapes[i].width, shapes[i].top + shapes[i].height
                )
                val path = Path()
                val rotationMatrix = Matrix()
                // Rotates around the rectangle centre, the same pivot a View rotation uses by
                // default, so the mask hole lines up with the overlay rotated by addShapeView.
                rotationMatrix.setRotate(shapes[i].angle, rect.centerX(), rect.centerY())
                if (shapes[i].shapeType == "circle") {
                    path.addArc(rect, 0F, 360F)
                    clipPath.addPath(path, rotationMatrix)
                    blurCanvas!!.drawPath(clipPath, overlayPaint)
                    blurCanvas!!.clipPath(clipPath, Region.Op.DIFFERENCE)
                } else if (shapes[i].shapeType == "rectangle") {
                    path.addRect(rect, Path.Direction.CCW)
                    clipPath.addPath(path, rotationMatrix)
                    blurCanvas!!.drawPath(clipPath, overlayPaint)
                    blurCanvas!!.clipPath(clipPath, Region.Op.DIFFERENCE)
                } else if (shapes[i].shapeType == "rounded_rectangle") {
                    path.addRoundRect(rect, 20f, 20f, Path.Direction.CCW)
                    clipPath.addPath(path, rotationMatrix)
                    blurCanvas!!.drawPath(clipPath, overlayPaint)
                    blurCanvas!!.clipPath(clipPath, Region.Op.DIFFERENCE)
                } else if (shapes[i].shapeType == "blur_effect") {
                    // Blur regions work in editedBitmap pixels. left/top are mapped through
                    // scaleTouchPoint, while the stored right/bottom are scaled by bitmap size
                    // over view size. For example, with a 500-px view over a 1000-px bitmap, left
                    // 50 and right 200 give a start of 100, an end of 400 and a 300-px-wide
                    // region.
                    val scaledStartPoint = scaleTouchPoint(
                        selectedImageView, editedBitmap, shapes[i].left.toInt(),
                        shapes[i].top.toInt()
                    )
                    if (scaledStartPoint != null) {
                        var mWidth = (shapes[i].right.toDouble() * (editedBitmap!!.width.toDouble() / selectedImageView!!.width)).toInt()
                        var mHeight = (shapes[i].bottom.toDouble() * (editedBitmap!!.height.toDouble() / selectedImageView!!.height)).toInt()
                        // A RenderScript context is created for each blur region on each draw and
                        // destroyed in finally, including when the blur throws.
                        val rs = RenderScript.create(mContext)
                        val blurScript = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs))
                        try {
                            // Clamp the blur area to the bitmap bounds
                            if (mWidth > editedBitmap!!.width) {
                                mWidth = editedBitmap!!.width
                            }
                            if (mHeight > editedBitmap!!.height) {
                                mHeight = editedBitmap!!.height
                            }
                            val outMapData = Bitmap.createBitmap(
                                mWidth - scaledStartPoint.x,
                                mHeight - scaledStartPoint.y,
                                editedBitmap!!.config
                            ) // Creating Empty Bitmap With Out Mutable
                            // The input is the cropped region of editedBitmap, and the output
                            // bitmap has the same size, so the blurred result can be drawn back at
                            // the crop origin.
                            val inputAllocation = Allocation.createFromBitmap(
                                rs, Bitmap.createBitmap(
                                    editedBitmap!!,
                                    scaledStartPoint.x,
                                    scaledStartPoint.y,
                                    mWidth - scaledStartPoint.x,
                                    mHeight - scaledStartPoint.y
                                ),
                                Allocation.MipmapControl.MIPMAP_ON_SYNC_TO_TEXTURE,
                                Allocation.USAGE_GRAPHICS_TEXTURE
                            ) // Creates Allocation
                            val outAllocation = Allocation.createFromBitmap(rs, outMapData)
                            blurScript.setRadius(blurSeekBar!!.progress.toFloat()) // Set Blur Radius
                            blurScript.setInput(inputAllocation) // Set Input Data
                            blurScript.forEach(outAllocation) // Run Blur Script On Output Allocation
                            outAllocation.copyTo(outMapData) // Copy Blur Post Processed Allocation To Bitmap
                            // Draw Bitmap
                            if (editCanvas != null) {
                                editCanvas!!.drawBitmap(
                                    outMapData,
                                    scaledStartPoint.x.toFloat(),
                                    scaledStartPoint.y.toFloat(),
                                    null
                                )
                            }
                        } catch (e: Exception) {
                            if (SdkUiHelper.debugLogging) Timber.e("Exception caught draw ==>> " + e.message)
                        } finally {
                            rs.destroy()
                        }
                    }
                }
            }
            // Only the area outside every clipped outline receives this black. restore then
            // removes the clips, so the canvas keeps no clip state after this draw.
            blurCanvas!!.drawColor(Color.parseColor("#000000"))
            blurCanvas!!.restore()
        }

        init {
            shapes = shapeHolders
        }
    }

    /**
     * Custom gesture listener, responds to single tap only.
     */
    inner class GestureListener : GestureDetector.SimpleOnGestureListener() {
        /**
         * Returning true from onDown lets the detector keep tracking the gesture, which it needs
         * in order to report the single tap.
         */
        override fun onDown(event: MotionEvent): Boolean {
            return true
        }

        /**
         * Show a dialog to set image title on single tap.
         */
        override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
            openTitleDialog()
            return true
        }

        override fun onLongPress(e: MotionEvent) {}

        override fun onDoubleTap(e: MotionEvent): Boolean {
            return true
        }

        override fun onScroll(e1: MotionEvent, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean {
            return true
        }

        override fun onFling(event1: MotionEvent, event2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
            return true
        }
    }

    /**
     * Turns the finished drag into a stored shape. With no tool, only the preview is cleared.
     * Otherwise the existing selection is dropped and the new holder is marked selected, so
     * addShapeView selects it during the following refreshEditor.
     */
    private fun finishShape() {
        resetControls()
        if (currentTool == -1) {
            borderView!!.setImageDrawable(null)
            return
        }

        clearShapeSelection()
        val shapeHolder = ShapeHolder()
        shapeHolder.left = downX.toFloat()
        shapeHolder.top = downY.toFloat()
        shapeHolder.right = moveX.toFloat()
        shapeHolder.bottom = moveY.toFloat()
        shapeHolder.isSelectedShape = true

        // Handles drags that go left or up. If boundsWidth() is negative, its magnitude becomes
        // the width and left moves back from downX by that amount. For example, downX 300 with
        // boundsWidth -100 gives width 100 and left 200. Height is handled the same way.
        if (shapeHolder.boundsWidth() < 0f) {
            val width = shapeHolder.boundsWidth() * -1
            shapeHolder.width = width
            shapeHolder.left = downX - width
        } else {
            shapeHolder.width = shapeHolder.boundsWidth()
        }
        if (shapeHolder.boundsHeight() < 0f) {
            val height = shapeHolder.boundsHeight() * -1
            shapeHolder.height = height
            shapeHolder.top = downY - height
        } else {
            shapeHolder.height = shapeHolder.boundsHeight()
        }
        // Shapes smaller than 10 px on either side are discarded, and the preview is cleared
        // without touching shapes.
        if (shapeHolder.width < 10f || shapeHolder.height < 10f) {
            borderView!!.setImageDrawable(null)
            return
        }
        // Each shape gets its own StrokeColor from the current drawColor, so later colour changes
        // only affect the selected shape.
        val strokeColor = StrokeColor()
        strokeColor.setColor(drawColor)
        shapeHolder.strokeColor = strokeColor
        when (currentTool) {
            TOOL_RECTANGLE -> shapeHolder.shapeType = "rectangle"
            TOOL_CIRCLE -> shapeHolder.shapeType = "circle"
            TOOL_ROUNDED_RECT -> shapeHolder.shapeType = "rounded_rectangle"
            // For blur, the coordinates and the normalised size are set again from the same drag
            // values before the type is set. right and bottom stay as the raw move point, and
            // ShapesDrawable reads them as the blur end.
            TOOL_BLUR -> {
                shapeHolder.left = downX.toFloat()
                shapeHolder.top = downY.toFloat()
                shapeHolder.right = moveX.toFloat()
                shapeHolder.bottom = moveY.toFloat()
                shapeHolder.height = shapeHolder.boundsHeight()
                if (shapeHolder.boundsWidth() < 0f) {
                    val width = shapeHolder.boundsWidth() * -1
                    shapeHolder.width = width
                    shapeHolder.left = downX - width
                } else {
                    shapeHolder.width = shapeHolder.boundsWidth()
                }
                if (shapeHolder.boundsHeight() < 0f) {
                    val height = shapeHolder.boundsHeight() * -1
                    shapeHolder.height = height
                    shapeHolder.top = downY - height
                } else {
                    shapeHolder.height = shapeHolder.boundsHeight()
                }
                shapeHolder.shapeType = "blur_effect"
            }
        }
        // The shape is appended, which makes it the next undo target. refreshEditor then builds
        // its overlay and mask.
        shapes.add(shapeHolder)
        refreshEditor()
    }

    /**
     * Returns y2 minus x1·(y2−y1) divided by the length of the vector (x3−x2, y2−y1).
     */
    private fun distance(x1: Float, y1: Float, x2: Float, y2: Float, x3: Float): Double {
        val deltaY = y2 - y1
        return y2 - x1 * deltaY / Math.sqrt(
            Math.pow((x3 - x2).toDouble(), 2.0) + Math.pow(deltaY.toDouble(), 2.0)
        )
    }

    /**
     * shapeRect records the drag rectangle. The preview drawable builds its own outline from the
     * holder's left/top/right/bottom and replaces whatever borderView showed before.
     */
    private fun createShapeDrawable(
        startX: Int, startY: Int, stopX: Int, stopY: Int,
        shapeHolder: ShapeHolder
    ) {
        shapeRect = RectF(startX.toFloat(), startY.toFloat(), stopX.toFloat(), stopY.toFloat())
        val drawable = ShapeDrawable(resources, shapesBitmap, shapeHolder)
        borderView!!.setImageDrawable(drawable)
    }

    /**
     * Used by setSourceBitmap to decide whether a bitmap is small enough to be doubled.
     */
    fun byteCount(data: Bitmap): Int {
        return data.byteCount
    }

    /**
     * used to display opacity value to user
     * @param progress
     */
    fun setOpacityLabel(progress: Int) {
        // Integer arithmetic on the 0..90 range. For example, 90 shows 100% and 45 shows 50%.
        val per = progress * 100 / MAX_OPACITY
        progressCount_opacity!!.text = "$per%"
    }

    /**
     * used to display blur degrees to user
     *
     * @param progress
     */
    fun setBlurLabel(progress: Int) {
        progressCount_blur!!.text = "$progress"
    }

    /**
     * used to refresh editor pan. used after shape transformation and adding new shapes
     */
    fun refreshEditor() {
//        setup source bitmap
        setSourceBitmap(imageUri, sourceBitmap)
        // Clearing borderView removes the drag preview, so after a refresh only stored shapes are
        // visible.
        borderView!!.setImageDrawable(null)
//        clear last canvas
        if (blurCanvas != null && shapesCanvas != null) {
            blurCanvas!!.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
            shapesCanvas!!.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
        }

//        clear all shape layouts
        layout_views!!.removeAllViews()

//        add all shape layouts back
        for (i in shapes.indices) {
//            draw shape layout and position it on screen
            addShapeView(shapes[i])
        }
        // A new ShapesDrawable over the current shapes list redraws the mask and reapplies blur
        // regions to the freshly rebuilt editedBitmap.
        drawingPane!!.setImageDrawable(ShapesDrawable(resources, originalMap, shapes))
        // Undo and redo tints and the save label are recomputed from the updated lists.
        updateActionButtons()
    }

    /**
     * used to draw a a shape layout when shape drawing operation is completed
     *
     * @param shapeHolder
     */
    fun addShapeView(shapeHolder: ShapeHolder) {
        // Builds the on-screen overlay for one shape. shapeLayout is 90 px larger than the shape
        // and sits 45 px up and left of it, leaving room for the corner buttons. For example, a
        // 200x100 shape at (50,80) gets a 290x190 layout at (5,35). updateShapeFromView reverses
        // this geometry.
        val shapePaint = Paint()
        shapePaint.style = Paint.Style.STROKE
        shapePaint.strokeWidth = ShapeHolder.getStrokeWidth(shapeHolder.stroke_type).toFloat()
        layout_views!!.visibility = View.VISIBLE

//        main layout
        val shapeLayout = FrameLayout(
            mContext!!
        )
        shapeLayout.removeAllViews()

//        content layout
        val contentLayout = FrameLayout(
            mContext!!
        )
        shapeLayout.minimumHeight = 100
        shapeLayout.minimumWidth = 100
        shapeLayout.rotation = shapeHolder.angle
        // The content layout id is the list size at the time the overlay is built, so overlays
        // built in one refresh get distinct ids.
        contentLayout.id = shapes.size
        shapeLayout.tag = shapeHolder

//        border layout
        val border = FrameLayout(
            mContext!!
        )
//        init the views
        val del_btn: ImageView
        val drag_resize_btn: ImageView
        val rotate_btn: ImageView
        del_btn = ImageView(mContext)
        del_btn.setImageResource(R.drawable.ic_cross_shape)
        del_btn.tag = shapeHolder
        del_btn.visibility = View.GONE
        drag_resize_btn = ImageView(mContext)
        drag_resize_btn.setImageResource(R.drawable.ic_transform)
        drag_resize_btn.tag = shapeHolder
        // Fixed ids let the one touch listener tell the resize handle (111) and the rotate handle
        // (112) apart from the overlay body. Every overlay reuses the same two ids.
        val dragResizeId = 111
        drag_resize_btn.id = dragResizeId
        rotate_btn = ImageView(mContext)
        rotate_btn.setImageResource(R.drawable.ic_rotate)
        rotate_btn.tag = shapeHolder
        val rotateId = 112
        rotate_btn.id = rotateId
        contentLayout.tag = shapeHolder
        val contentLayoutParams = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        // The 25-px margin plus the 20-px padding put the border 45 px inside shapeLayout on each
        // side, matching the 90-px size increase and the 45-px offset, so the drawn border covers
        // exactly the shape's width and height.
        contentLayoutParams.setMargins(25, 25, 25, 25)
        contentLayout.setPadding(20, 20, 20, 20)
        contentLayoutParams.gravity = Gravity.CENTER
        contentLayout.layoutParams = contentLayoutParams
        val borderLayoutParams = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        borderLayoutParams.gravity = Gravity.CENTER
        shapeLayout.layoutParams = FrameLayout.LayoutParams(
            shapeHolder.width.toInt() + 90,
            shapeHolder.height.toInt() + 90
        )
        val d = GradientDrawable()
        d.setColor(Color.TRANSPARENT)
        // The three buttons are 25 dp squares pinned to corners: delete at top-start, resize at
        // bottom-end, rotate at top-end.
        val delBtnParams =
            FrameLayout.LayoutParams(toDevicePixels(25f, mContext), toDevicePixels(25f, mContext))
        delBtnParams.gravity = Gravity.TOP or Gravity.START
        val dragResizeBtnParam =
            FrameLayout.LayoutParams(toDevicePixels(25f, mContext), toDevicePixels(25f, mContext))
        dragResizeBtnParam.gravity = Gravity.END or Gravity.BOTTOM
        val rotateBtnParam =
            FrameLayout.LayoutParams(toDevicePixels(25f, mContext), toDevicePixels(25f, mContext))
        rotateBtnParam.gravity = Gravity.TOP or Gravity.END
        shapeLayout.x = shapeHolder.left - 45f
        shapeLayout.y = shapeHolder.top - 45f
        val shapeType = shapeHolder.shapeType
        if (shapeType != null) {
            // blur_effect returns before any listener or view is attached, so blur regions get no
            // overlay in layout_views and cannot be dragged; they exist only in shapes and in
            // ShapesDrawable.
            when (shapeType) {
                "circle" -> {
                    d.shape = GradientDrawable.OVAL
                    borderLayoutParams.setMargins(0, 0, 0, 0)
                }
                "rectangle" -> d.shape = GradientDrawable.RECTANGLE
                "rounded_rectangle" -> {
                    d.shape = GradientDrawable.RECTANGLE
                    d.cornerRadius = 18f
                }
                "blur_effect" -> return
            }
        }
        val strokeWidth = ShapeHolder.getStrokeWidth(shapeHolder.stroke_type)
        // strokeColor must be set on every non-blur shape, including shapes restored from a DTO,
        // or this line throws.
        d.setStroke(strokeWidth, shapeHolder.strokeColor!!.color)
        border.background = d
        //        delete shape on tapping close button
        del_btn.setOnClickListener { v -> removeShape(v.tag as ShapeHolder) }
        // Reset so the first touch on any overlay looks up its own layout by tag.
        activeShapeLayout = null
//        shape resize, rotate and drag functionality
        val touchListener = View.OnTouchListener { view, event ->
            if (activeShapeLayout == null) {
                // Finds the overlay whose tag is the touched view's ShapeHolder. The handles and
                // the overlay share that tag, so a touch on either resolves the same layout.
                var i = 0
                while (i < layout_views!!.getChildCount()) {
                    if (layout_views!!.getChildAt(i).tag == view.tag) {
                        activeShapeLayout = layout_views!!.getChildAt(i) as FrameLayout
                        break
                    }
                    i++
                }
            }
            //                Resize shape
            if (view.id == dragResizeId) {
                // Event coordinates here are relative to the resize handle, so moveX is how far
                // the finger has moved from the handle's top-left corner and is added to the
                // current width.
                val x = event.x.toInt()
                val y = event.y.toInt()
                when (event.action) {
                    MotionEvent.ACTION_DOWN -> if (activeShapeLayout != null) {
                        downX = event.x.toInt()
                        downY = event.y.toInt()
                    }
                    // The width grows only while the layout's right edge is inside the image; once
                    // past it, only a negative moveX (shrinking) is applied. For example, a
                    // 290-wide layout and a finger 15 px right of the handle origin give 305.
                    // Sizes of 180 or less are ignored during the move.
                    MotionEvent.ACTION_MOVE -> {
                        moveX = x
                        moveY = y
                        val layout = activeShapeLayout
                        if (layout != null) {
                            var viewWidth = layout.layoutParams.width
                            var viewHeight = layout.layoutParams.height
                            if (layout.x + layout.width <= selectedImageView!!.width) {
                                viewWidth = layout.measuredWidth + moveX
                            } else if (moveX < 0) {
                                viewWidth = layout.measuredWidth + moveX
                            }
                            if (layout.y + layout.height <= selectedImageView!!.height) {
                                viewHeight = layout.layoutParams.height + moveY
                            } else if (moveY < 0) {
                                viewHeight = layout.layoutParams.height + moveY
                            }
                            if (viewWidth > 180 && viewHeight > 180) {
                                try {
                                    layout_views!!.updateViewLayout(
                                        layout,
                                        FrameLayout.LayoutParams(viewWidth, viewHeight)
                                    )
                                    // The new layout size is written back into the ShapeHolder and
                                    // the mask is redrawn immediately, so the darkened hole
                                    // follows the resize.
                                    updateShapeFromView(layout, viewWidth, viewHeight)
                                } catch (e: Exception) {
                                }
                            }
                        }
                    }
                    // On release the same sizing is applied with a smaller lower limit of 100 px,
                    // and activeShapeLayout is then cleared.
                    MotionEvent.ACTION_UP -> {
                        moveX = x
                        moveY = y
                        val layout = activeShapeLayout
                        if (layout != null) {
                            var viewWidth = layout.layoutParams.width
                            var viewHeight = layout.layoutParams.height
                            if (layout.x + layout.width <= selectedImageView!!.width) {
                                viewWidth = layout.measuredWidth + moveX
                            }
                            if (layout.y + layout.height <= selectedImageView!!.height) {
                                viewHeight = layout.layoutParams.height + moveY
                            }
                            if (viewWidth > 100 && viewHeight > 100) {
                                try {
                                    layout_views!!.updateViewLayout(
                                        layout,
                                        FrameLayout.LayoutParams(viewWidth, viewHeight)
                                    )
                                    updateShapeFromView(layout, viewWidth, viewHeight)
                                } catch (e: Exception) {
                                    if (SdkUiHelper.debugLogging) Timber.e(
                                        "Exception caught in updateHeighlightedView %s",
                                        e.message
                                    )
                                }
                            }
                        }
                        activeShapeLayout = null
                    }
                }
            } else if (view.id == rotateId) {
                when (event.action) {
//                         Rotate shape
                    MotionEvent.ACTION_DOWN -> if (activeShapeLayout != null) {
                        // Raw touch coordinates are screen-based while layout positions are
                        // container-based, so the status bar height is added to the vertical
                        // centre. It stays 0 when the system dimension is not found.
                        var statusBarHeight = 0
                        val resourceId = resources.getIdentifier("status_bar_height", "dimen", "android")
                        if (resourceId > 0) {
                            statusBarHeight = resources.getDimensionPixelSize(resourceId)
                        }
                        val layoutWidth = activeShapeLayout!!.layoutParams.width
                        val layoutHeight = activeShapeLayout!!.layoutParams.height
                        // Stores the shape's centre in screen coordinates in dX/dY: layout
                        // position plus container position plus half the layout size.
                        dX = activeShapeLayout!!.x + layout_views!!.x + layoutWidth / 2
                        dY = activeShapeLayout!!.y + layout_views!!.y + statusBarHeight + layoutHeight / 2
                    }
                    MotionEvent.ACTION_MOVE -> {
                        // The angle from the centre to the finger, in degrees: a finger directly
                        // right of the centre gives 0, directly below gives 90, directly left
                        // gives 180.
                        val newValue = Math.atan2(
                            (event.rawY - dY).toDouble(),
                            (event.rawX - dX).toDouble()
                        ) * 180 / Math.PI
                        if (activeShapeLayout != null) {
                            // The rotation is applied to the overlay and stored through
                            // updateShapeFromView, whose view.rotation becomes the holder's angle
                            // used by the mask.
                            activeShapeLayout!!.rotation = newValue.toFloat()
                            try {
                                layout_views!!.updateViewLayout(
                                    activeShapeLayout, FrameLayout.LayoutParams(
                                        activeShapeLayout!!.measuredWidth, activeShapeLayout!!.measuredHeight
                                    )
                                )
                                updateShapeFromView(
                                    activeShapeLayout,
                                    activeShapeLayout!!.measuredWidth,
                                    activeShapeLayout!!.measuredHeight
                                )
                            } catch (e: Exception) {
                                if (SdkUiHelper.debugLogging) Timber.e(
                                    "Exception caught while rotate ==>> %s",
                                    e.message
                                )
                            }
                        }
                    }
                    MotionEvent.ACTION_UP -> {
                        activeShapeLayout = null
                    }
                    else -> return@OnTouchListener false
                }
            } else {
                // Any touch on the overlay body selects its shape, showing its border and the
                // delete and resize buttons.
                selectShape(view.tag as ShapeHolder)
                // Dragging stops only when the overlay's position is past both the image width and
                // the image height.
                if (!(view.x < selectedImageView!!.width) && !(view.y < selectedImageView!!.height)) {
                    return@OnTouchListener true
                }
                when (event.action) {
                    MotionEvent.ACTION_DOWN -> {
                        // Keeps the offset between the overlay and the finger so the shape does
                        // not jump under the finger when moving starts.
                        dX = view.x - event.rawX
                        dY = view.y - event.rawY
                        if (lastTap && System.currentTimeMillis() - lastTapTimestamp <= 300) {
                            lastTap = false
                        } else {
                            lastTap = true
                            lastTapTimestamp = System.currentTimeMillis()
                        }
                    }
                    // On release, children of mainLayout tagged with the active shape are removed
                    // and the active layout is cleared. activeShapeLayout must have been resolved
                    // for this gesture.
                    MotionEvent.ACTION_UP -> {
                        var i = 0
                        while (i < mainLayout!!.getChildCount()) {
                            if (mainLayout!!.getChildAt(i).tag != null) {
                                val layoutTag = mainLayout!!.getChildAt(i).tag
                                if (layoutTag == activeShapeLayout!!.tag as ShapeHolder) {
                                    mainLayout!!.removeView(mainLayout!!.getChildAt(i))
                                }
                            }
                            i++
                        }
                        activeShapeLayout = null
                        return@OnTouchListener true
                    }
                    MotionEvent.ACTION_MOVE -> {
                        // A negative position is clamped to -45, which puts the shape's content
                        // edge (45 px inside the overlay) exactly at the image edge. For example,
                        // left -10 becomes -45 and the stored shape left becomes 0.
                        var left = event.rawX + dX
                        var top = event.rawY + dY
                        if (left < 0f && top < 0f) {
                            left = -45f
                            top = -45f
                        }
                        if (left < 0f) {
                            left = -45f
                        }
                        if (top < 0f) {
                            top = -45f
                        }
                        // If the overlay passes the image bottom, it is pulled back by the
                        // overflow and then allowed 45 px of handle margin past the edge. For
                        // example, image height 600, overlay height 200 and top 450 give an
                        // overflow of -50, so top becomes 445 and the content bottom sits at 600.
                        // The right edge works the same way.
                        if (selectedImageView!!.height - top - view.height < 0f) {
                            top += (selectedImageView!!.height - top - view.height) + 45
                        }
                        if (selectedImageView!!.width - left - view.width < 0f) {
                            left += (selectedImageView!!.width - left - view.width) + 45
                        }
                        // A zero-duration animation moves the overlay at once. updateShapeFromView
                        // then stores the new position and redraws the mask.
                        view.animate()
                            .x(left)
                            .y(top)
                            .setDuration(0)
                            .start()
                        updateShapeFromView(view, view.measuredWidth, view.measuredHeight)
                    }
                    else -> return@OnTouchListener false
                }
            }
            // The listener consumes every event it gets past the early returns, so the overlay
            // keeps receiving the rest of the gesture.
            true
        }

//         add border, buttons and content to shape layout
        contentLayout.addView(border, borderLayoutParams)
        // Child order is fixed as 0 content, 1 delete, 2 resize, 3 rotate. selectShape and
        // resetControls reach the children by these indices, so changing the order here breaks
        // both.
        shapeLayout.addView(contentLayout)
        shapeLayout.addView(del_btn, delBtnParams)
        shapeLayout.addView(drag_resize_btn, dragResizeBtnParam)
        shapeLayout.addView(rotate_btn, rotateBtnParam)
        // One listener serves the overlay body and both handles and tells them apart by view id.
        shapeLayout.setOnTouchListener(touchListener)
        drag_resize_btn.setOnTouchListener(touchListener)
        rotate_btn.setOnTouchListener(touchListener)

        // All buttons start hidden. selectShape later shows delete and resize for the selected
        // shape only.
        drag_resize_btn.visibility = View.GONE
        rotate_btn.visibility = View.GONE
        del_btn.visibility = View.GONE

        // Added to layout_views, which refreshEditor and restoreShapes empty and refill from
        // shapes.
        layout_views!!.addView(shapeLayout)

//select shape
        if (shapeHolder.isSelectedShape) {
            // A shape marked selected, such as one just created by finishShape, is highlighted as
            // soon as its overlay exists.
            selectShape(shapeHolder)
        }
    }

    /**
     * Used to remove a shape from canvas
     * @param shapeHolder
     */
    fun removeShape(shapeHolder: ShapeHolder) {
//        remove shape layout
        for (i in 0 until mainLayout!!.getChildCount()) {
            // Removes the first child of mainLayout tagged with this holder. The overlays in
            // layout_views are rebuilt from shapes by refreshEditor, so removing the holder from
            // shapes is what removes it from the screen.
            if (mainLayout!!.getChildAt(i).tag != null) {
                if (mainLayout!!.getChildAt(i).tag == shapeHolder) {
                    val layout: View = mainLayout!!.getChildAt(i)
                    mainLayout!!.removeView(layout)
                    mainLayout!!.invalidate()
                    break
                }
            }
        }

//         add shape to removed collection
        removedShapes.add(shapeHolder)

//        remove original shape from shapes
        shapes.remove(shapeHolder)
        // The deleted shape is on the redo stack, so redo puts it back at the end of shapes and
        // not at its old index.
        refreshEditor()
        updateActionButtons()
    }

    /**
     * Unmarks every shape. The overlays keep their highlight until refreshEditor, resetControls or
     * selectShape restyles them.
     */
    private fun clearShapeSelection() {
        for (i in shapes.indices) {
            shapes[i].isSelectedShape = false
        }
    }

    /**
     * Used to mark a shape as selected and highlight its layout
     *
     * @param shapeHolder
     */
    fun selectShape(shapeHolder: ShapeHolder) {
        // Only one shape stays marked. The holder must be in shapes, because indexOf returns -1
        // otherwise and the indexed assignment then throws.
        clearShapeSelection()
        activity?.let { AppUtils.hideSoftKeyboard(it) }
        val index = shapes.indexOf(shapeHolder)
        shapeHolder.isSelectedShape = true
        shapes[index] = shapeHolder
        updateActionButtons()
        val selectionBorder = GradientDrawable()
        selectionBorder.shape = GradientDrawable.RECTANGLE
        selectionBorder.setColor(Color.TRANSPARENT)
        selectionBorder.setStroke(5, resources.getColor(R.color.ilsdk_colorPrimary))
        // Every child is cast to FrameLayout and reached by index, which holds for the overlays
        // built by addShapeView. The selected one gets the primary-coloured border with delete and
        // resize shown; rotate (child 3) is hidden for every overlay.
        for (i in 0 until layout_views!!.getChildCount()) {
            val layout = layout_views!!.getChildAt(i) as FrameLayout
            if (layout.tag == shapeHolder) {
                layout.getChildAt(0).background = selectionBorder
                layout.getChildAt(1).visibility = View.VISIBLE
                layout.getChildAt(2).visibility = View.VISIBLE
                layout.getChildAt(3).visibility = View.GONE
            } else {
                layout.getChildAt(0).background = null
                layout.getChildAt(1).visibility = View.GONE
                layout.getChildAt(2).visibility = View.GONE
                layout.getChildAt(3).visibility = View.GONE
            }
        }
    }

    /**
     * used to check if a shapes is aleady selected or not
     *
     * @return
     */
    private fun selectedShape(): ShapeHolder? {
        // Returns the first shape marked selected, or null. Whether it is null decides the save
        // label and what the save button does.
        for (i in shapes.indices) {
            if (shapes[i].isSelectedShape) {
                return shapes[i]
            }
        }
        return null
    }

    /**
     * used to check if a title exists or not
     *
     * @return
     */
    private fun hasTitle(): Boolean {
        // Uses currentTitle, so a title of only spaces or control characters counts as no title.
        val strTitle = currentTitle()
        return strTitle.length != 0
    }

    /**
     * used to check wheather a non blur shape exists or not
     *
     * @return
     */
    private fun hasNonBlurShape(): Boolean {
        // True when at least one shape is not a blur region.
        return firstNonBlurIndex() >= 0
    }

    /**
     * Set Data in to the fields
     *
     * @param title Screen title
     * @param path  image path
     */
    fun setEditData(title: String?, path: String?, dto: ShapeHolderDTO?, listener: ImageEditListener?) {
        // Must be called before onCreateView: that method reads baseImagePath when there is no
        // tourStep, and it restores pendingDto. A null path then fails when File is constructed.
        baseImagePath = path
        titleText = title
        editListener = listener // set listener
        pendingDto = dto
    }

    /**
     * set tour data from tour step.
     *
     * @param tourStep
     */
    fun setTourStep(tourStep: TourSteps?) {
        // A non-null step switches loading to the step's image URL and makes saving upload the
        // image and update this step instead of calling the listener.
        this.tourStep = tourStep
    }

    /**
     * Restore saved shapes, opacity and title from a shape settings object
     */
    fun restoreShapes(dto: ShapeHolderDTO?) {
        // Replaces all shapes with the DTO's holders as stored, without rescaling. Setting the
        // opacity bar triggers its change callback, which sets drawingPane alpha and
        // blurProgressSet. Overlays are rebuilt with every selection cleared.
        if (dto != null) {
            shapesLoaded = true
            shapes.clear()
            shapes.addAll(dto.shapeHolders)
            opacitySeekBar!!.progress = dto.opacity
            titleColor = dto.titleTextColor.color
            titleView!!.setTextColor(titleColor)
            borderView!!.setImageDrawable(null)
            if (blurCanvas != null && shapesCanvas != null) {
                blurCanvas!!.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
                shapesCanvas!!.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
            }
            drawingPane!!.setImageDrawable(ShapesDrawable(resources, originalMap, shapes))
            layout_views!!.removeAllViews()
            for (i in shapes.indices) {
                shapes[i].isSelectedShape = false
                addShapeView(shapes[i])
            }
            val title = dto.title
            if (title != null && title.length != 0) {
                titleView!!.visibility = View.VISIBLE
                updateTitle(dto.title)
                // Title placement waits 200 ms so mainLayout and titleView have been laid out and
                // their heights are non-zero for the bottom position.
                Handler().postDelayed({
                    if (dto.titlePosition == TITLE_POSITION_BOTTOM) {
                        titleView!!.y = (mainLayout!!.height - titleView!!.height).toFloat()
                    } else {
                        titleView!!.y = 0f
                    }
                    updateActionButtons()
                }, 200)
            }
        }
    }

    /***
     * Returns the title text, or an empty string when the title is blank
     */
    private fun currentTitle(): String {
        // Scans inward from both ends past characters with code up to the space character, the
        // same rule as trim { it <= ' ' }. If nothing is left it returns "", otherwise it returns
        // the untrimmed text. For example, "  Hi " returns "  Hi " and "   " returns "".
        val text = titleView!!.text.toString()
        var start = 0
        var end = text.length - 1
        var foundStart = false
        while (start <= end) {
            val index = if (!foundStart) start else end
            val match = text[index] <= ' '
            if (!foundStart) {
                if (!match) {
                    foundStart = true
                } else {
                    start++
                }
            } else if (!match) {
                break
            } else {
                end--
            }
        }
        val text_wthout_spaces = text.subSequence(start, end + 1).toString()
        val finalText = if (text_wthout_spaces.length == 0) "" else titleView!!.text.toString()
        return finalText
    }

    /****
     * Returns the index of the first shape that is not a blur, or -1
     */
    private fun firstNonBlurIndex(): Int {
        // Skips leading blur regions. For example, [blur, blur, circle] gives 2, while an empty
        // list or one with only blur regions gives -1.
        var start = 0
        val end = shapes.size
        while (start < end && shapes[start].shapeType == "blur_effect") {
            start++
        }
        return if (start >= end) -1 else start
    }

    /****
     * Apply the selected color from color picker dialog
     *
     * @param color
     */
    private fun applyColor(color: Int) {
        // drawColor changes for later shapes in any case. A selected shape also gets a new
        // StrokeColor, and refreshEditor redraws its border.
        drawColor = color
        val shapeHolder = selectedShape()
        if (shapeHolder != null) {
            val index = shapes.indexOf(shapeHolder)
            val strokeColor = StrokeColor()
            strokeColor.setColor(color)
            shapeHolder.strokeColor = strokeColor
            shapes[index] = shapeHolder
            refreshEditor()
        }
    }

    /**
     * used to check if a shape/border color is aleady selected or not
     *
     * @return
     */
    private fun currentColor(): Int {
        // The picker opens on the selected shape's colour, which must have a StrokeColor, or on
        // drawColor when nothing is selected.
        val selectedShape = selectedShape()
        return if (selectedShape != null) selectedShape.strokeColor!!.color else drawColor
    }

    /**
     * Unlike undo, it removes only the tagged views from mainLayout and leaves shapes and
     * removedShapes as they are, so refreshEditor recreates the overlay from the unchanged list.
     */
    private fun removeLastShapeView() {
        if (shapes.size > 0) {
            for (i in 0 until mainLayout!!.getChildCount()) {
                if (mainLayout!!.getChildAt(i).tag != null) {
                    if (mainLayout!!.getChildAt(i).tag == shapes[shapes.size - 1]) {
                        val layout: View = mainLayout!!.getChildAt(i)
                        mainLayout!!.removeView(layout)
                    }
                }
            }
            updateActionButtons()
            refreshEditor()
        }
    }

    /**
     * Encode Modified Bitmap into ByteArray
     *
     * @param img
     * @return
     */
    private fun encodePng(img: Bitmap): ByteArray {
        // PNG is lossless, so the quality argument of 100 has no effect on the output.
        val byteResult = ByteArrayOutputStream()
        img.compress(Bitmap.CompressFormat.PNG, 100, byteResult)
        return byteResult.toByteArray()
    }

    /**
     * Returns half of value, computed as value minus value/2. For example, 7 gives 3.5.
     */
    fun halve(value: Float): Float {
        return value - value / 2
    }

    /**
     * Above API 22 a runtime READ_EXTERNAL_STORAGE check decides between onPermissionDenied and
     * handleStoragePath. Older versions grant the permission at install time, so the check is
     * skipped there.
     */
    fun checkStoragePermission(event: String?) {
        // 1) check  READ_EXTERNAL_STORAGE permission
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            if (ActivityCompat.checkSelfPermission(
                    requireActivity(),
                    Manifest.permission.READ_EXTERNAL_STORAGE
                )
                != PackageManager.PERMISSION_GRANTED
            ) {
                // 2) permission is not granted
                onPermissionDenied()
            } else {
                // 3) permission is granted
                handleStoragePath(event)
            }
        } else {
            handleStoragePath(event)
        }
    }

    /**
     * Hide colorpicker dialog if its visible
     */
    internal fun hideColorViews() {
        // Hides the opacity bar, the blur bar and the colour picker container together.
        opacityContainer!!.visibility = View.GONE
        blurSeekBarContainer!!.visibility = View.GONE
        colorContainer!!.visibility = View.GONE
    }

    /**
     * The picker starts on currentColor and reports its choice through applyColor. It goes into
     * the fl_imageEditor_color container on the back stack, so back dismisses the picker before
     * leaving the editor.
     */
    internal fun showColorPicker() {
        val colorFragment = ColorBottomSheetDialog()
        colorFragment.configure(
            currentColor(), R.color.border,
            mContext!!.resources.getIntArray(R.array.image_editor_color_array),
            object : ColorBottomSheetDialog.ColorSelectCallback {
                override fun onColorSelected(color: Int) {
                    applyColor(color)
                }
            }
        )
        val transaction = childFragmentManager.beginTransaction()
        transaction.replace(R.id.fl_imageEditor_color, colorFragment, "ColorBottomSheetDialog")
        transaction.addToBackStack(null)
        transaction.commit()
        colorContainer!!.visibility = View.VISIBLE
    }

    /**
     * Runs only while canvasWidth is 0. It reads the current measured size, which is 0 before the
     * first layout, and then re-reads it in a one-time pre-draw listener that also gives
     * mainLayout the image view's size. Returning false skips that one frame so it is redrawn with
     * the new size.
     */
    private fun setupCanvasMeasure() {
        if (canvasWidth == 0) {
            canvasHeight = selectedImageView!!.getMeasuredHeight()
            canvasWidth = selectedImageView!!.getMeasuredWidth()
            selectedImageView!!.getViewTreeObserver().addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
                override fun onPreDraw(): Boolean {
                    selectedImageView!!.getViewTreeObserver().removeOnPreDrawListener(this)
                    canvasHeight = selectedImageView!!.getMeasuredHeight()
                    canvasWidth = selectedImageView!!.getMeasuredWidth()
                    val p = LinearLayout.LayoutParams(canvasWidth, canvasHeight)
                    mainLayout!!.setLayoutParams(p)
                    return false
                }
            })
        }
    }

    /**
     * Returns true when the image has shapes or a title, or had them before
     */
    private fun hasChanges(): Boolean {
        // Counts as changed when there is any shape or a non-blank title, and from then on stays
        // changed through hadChanges. For example, drawing and then undoing a rectangle still asks
        // for confirmation.
        if (shapes.size <= 0 && currentTitle().trim { it <= ' ' }.isEmpty()) {
            return hadChanges == 1
        }
        hadChanges = 1
        return true
    }

    /**
     * Closes immediately when nothing has changed. Otherwise it asks first, and only the positive
     * button closes. With no context, nothing happens.
     */
    private fun confirmDiscard() {
        if (!hasChanges()) {
            closeEditor()
        } else if (mContext != null) {
            SdkUiHelper.showTwoButtonDialog(
                mContext!!,
                getString(R.string.discard_edited_image),
                getString(R.string.discard),
                getString(R.string.ipsdk_cancel),
                DialogInterface.OnClickListener { _, which ->
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        closeEditor()
                    }
                })
        }
    }

    /**
     * Pops the activity's fragment back stack, which removes this editor when it was added there.
     */
    private fun closeEditor() {
        requireActivity().supportFragmentManager.popBackStack()
    }

    /**
     * Offers to open the title dialog when the user tries to save without a title. titleText is
     * refreshed from the current label first.
     */
    private fun showTitleRequired() {
        if (mContext != null) {
            SdkUiHelper.showTwoButtonDialog(
                mContext!!,
                getString(R.string.step_title_required),
                getString(R.string.ipsdk_ok),
                getString(R.string.ipsdk_cancel),
                DialogInterface.OnClickListener { _, which ->
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        titleText = currentTitle()
                        openTitleDialog()
                    }
                })
        }
    }

    private fun finishEditing() {
        closeEditor()
    }

    /**
     * Return Bitmap by capturing the editor layout
     *
     * @return
     */
    private fun captureEditor(): Bitmap {
        // Enabling the drawing cache makes drawingCache return mainLayout as currently drawn,
        // including child views such as the shape overlays and title. The cache is switched off
        // again after the Bitmap is created from it.
        mainLayout!!.isDrawingCacheEnabled = true // It is Require else Cash will return Null Cache
        val newMap = Bitmap.createBitmap(mainLayout!!.drawingCache)
        mainLayout!!.isDrawingCacheEnabled = false
        return newMap
    }

    /**
     * Save the edited image and its shape settings
     */
    private fun saveEditedImage() {
        // Writes the capture as a JPEG at quality 100 under the app-private "editedImage"
        // directory, named by the current time in milliseconds. getDir creates the directory when
        // missing. Any failure, including file or JSON errors, is logged and the wait dialog is
        // hidden.
        try {
            val newMap = captureEditor()
            //        Save image to local storage for futher processing
            val fileName = System.currentTimeMillis().toString() + ".jpg"
            // path stays null only if the directory does not exist, and the dereference below then
            // throws into the catch.
            var path: File? = null
            val dir = requireActivity().getDir("editedImage", Context.MODE_PRIVATE)
            if (dir.exists()) {
                path = File(dir, fileName)
            }
            val imagePath = path!!.absolutePath
            val out = FileOutputStream(File(imagePath))
            newMap.compress(Bitmap.CompressFormat.JPEG, 100, out)
            out.flush()
            out.close()
            // Screen density plus the image view and display sizes are stored so the shapes can be
            // rescaled when restored on another canvas.
            val scaleFactor = resources.displayMetrics.density
            val shapeHolderDTO = ShapeHolderDTO()
            shapeHolderDTO.device_scale_factor = scaleFactor
            shapeHolderDTO.shapeHolders = shapes
            shapeHolderDTO.title = currentTitle()
            val strokeColor = StrokeColor()
            strokeColor.setColor(titleColor)
            shapeHolderDTO.titleTextColor = strokeColor
            shapeHolderDTO.opacity = opacitySeekBar!!.progress
            shapeHolderDTO.titlePosition = titlePosition()
            // These sizes are what scaleWidthByRatio and scaleHeightByRatio later take as the
            // saved canvas size.
            shapeHolderDTO.canvas_height = selectedImageView!!.height.toFloat()
            shapeHolderDTO.canvas_width = selectedImageView!!.width.toFloat()
            shapeHolderDTO.device_width = deviceWidth.toFloat()
            shapeHolderDTO.device_height = deviceHeight.toFloat()
            // shapes is serialised as it is, including the isSelectedShape flags and each
            // StrokeColor.
            val stepSettings = Gson().toJson(shapeHolderDTO, ShapeHolderDtoTypeToken().type)
            // With a tour step, the step's title (prefixed with a space), settings and audio text
            // are updated and the image is uploaded; the step update happens only after a
            // successful upload. Without one, the listener receives the settings, title and file
            // path, and the editor closes.
            if (tourStep != null) {
//                update the existing image step
                tourStep!!.step_title = " " + currentTitle()
                tourStep!!.step_settings = stepSettings
                tourStep!!.step_audio_text = currentTitle()
                submitImage(imagePath)
            } else {
//                create tour screen
                editListener!!.onImageEdited(stepSettings, currentTitle(), imagePath)
                // The progress shown by onClick before the delayed save is hidden here, since
                // there is no upload to wait for.
                hideProgress()
                closeEditor()
            }
        } catch (e: Throwable) {
            if (SdkUiHelper.debugLogging) Timber.e("Exception caught while save data ==>> %s", e.message)
            hideProgress()
        }
    }

    /**
     * Receives the serialised settings JSON, the current title and the absolute path of the saved
     * JPEG.
     */
    interface ImageEditListener {
        fun onImageEdited(stepSettings: String?, title: String?, imagePath: String?)
    }

    private fun submitImage(imagePath: String) {
        uploadImage(imagePath)
    }

    private fun uploadImage(imagePath: String) {
        // The request body is built only when a context exists. With no body no upload is started,
        // but the listener is still registered and the wait dialog shown.
        val body: RequestBody? = if (mContext != null) {
            SdkUiHelper.fileToRequestBody(mContext!!, imagePath)
        } else {
            null
        }
        val uploadListener = object : StepImageUploadListener {
            // A successful upload continues with updateStep using the new image id. An upload
            // error only hides the wait dialog.
            override fun onImageUploaded(imageResponseData: StepImageUploadData) {
                updateStep(imageResponseData.image_id)
            }

            override fun onImageUploadError(message: String?) {
                hideProgress()
            }
        }
        showProgress()
        uploadRepository?.setUploadImageListener(uploadListener)
        if (body != null) {
            uploadRepository?.uploadImage(body, Constants.IMAGE_TYPE, user?.organizationId)
        }
    }

    /**
     * The step body comes from tourStep, with step_screen replaced by the uploaded image id. On
     * success a toast is shown and the editor closes; on error only the dialog is hidden.
     */
    private fun updateStep(stepScreen: Int) {
        val callback = object : StepCallback {
            override fun onStepPosted(stepPostApiResponse: StepPostApiResponse) {
                hideProgress()
                Toast.makeText(
                    mContext,
                    resources.getString(R.string.step_updated_successfully),
                    Toast.LENGTH_LONG
                ).show()
                finishEditing()
            }

            override fun onError(message: String?) {
                hideProgress()
            }
        }
        val body = buildStepBody(tourStep)
        body.step_screen = stepScreen
        stepRepository!!.setResponseInterface(callback)
        stepRepository!!.updateStep(body)
    }

    /**
     * Build the step body posted to the back end
     */
    private fun buildStepBody(tourStep: TourSteps?): StepPostBody {
        // tourStep must be non-null, and step_screen, step_image, step_order and tour_id must be
        // numeric strings, because Integer.parseInt throws on null or non-numeric text. step_audio
        // and step_url are sent as a single space.
        val stepMethod = StepPostBody()
        stepMethod.step_audio = " "
        tourStep!!
        stepMethod.step_id = tourStep.step_id
        stepMethod.step_screen = Integer.parseInt(tourStep.step_screen)
        stepMethod.step_url = " "
        stepMethod.step_title = tourStep.step_title
        stepMethod.step_image = Integer.parseInt(tourStep.step_image)
        stepMethod.step_settings = tourStep.step_settings
        stepMethod.step_description = tourStep.step_description
        stepMethod.step_order = Integer.parseInt(tourStep.step_order)
        stepMethod.step_type = tourStep.step_type
        stepMethod.step_audio_text = tourStep.step_audio_text
        stepMethod.tour_id = Integer.parseInt(tourStep.tour_id)
        return stepMethod
    }

    /**
     * Opens the title dialog on the current title and colour. Its result returns through
     * onTitleSave, since this fragment is passed in as the listener.
     */
    fun openTitleDialog() {
        val strTitle = currentTitle()
        val frag = TitleFragmentDialog()
        frag.configure(strTitle, titleColor, this)
        val ft = requireActivity().supportFragmentManager.beginTransaction()
        frag.show(ft, TITLE_DIALOG)
    }

    /**
     * Hides the buttons and border of every overlay and resets the save label. It relies on each
     * layout_views child being a FrameLayout with four children, as addShapeView builds them.
     */
    fun resetControls() {
        activity?.let { AppUtils.hideSoftKeyboard(it) }
        for (i in 0 until layout_views!!.getChildCount()) {
            val layout = layout_views!!.getChildAt(i) as FrameLayout
            layout.getChildAt(1).visibility = View.GONE
            layout.getChildAt(2).visibility = View.GONE
            layout.getChildAt(3).visibility = View.GONE
            (layout.getChildAt(0)).background = null
        }
        saveText!!.text = resources.getString(R.string.ipsdk_save)
    }

    /**
     * "bottom" when the title's y is past half of mainLayout's height, otherwise "top". For
     * example, with a height of 800, y 500 gives bottom, while y 400 and y 0 both give top.
     */
    private fun titlePosition(): String {
        var titlePosition = TITLE_POSITION_TOP
        if (titleView!!.y > 0 && titleView!!.y > mainLayout!!.height / 2) {
            titlePosition = TITLE_POSITION_BOTTOM
        } else if (titleView!!.y < mainLayout!!.height / 2) {
            titlePosition = TITLE_POSITION_TOP
        }
        return titlePosition
    }

    /**
     * Drawable showing the outline of the shape being drawn
     */
    inner class ShapeDrawable(res: Resources?, bitmap: Bitmap?, shapeHolder: ShapeHolder) : BitmapDrawable(res,
        bitmap
    ) {
        /**
         * The preview outline built once from the holder's drag rectangle. Rectangles and blur
         * regions use a 1-px corner radius, rounded rectangles 20 px, and circles an arc fitted to
         * the rectangle.
         */
        private val path: Path
        var rect: RectF

        init {
            path = Path()
            rect = RectF(shapeHolder.left, shapeHolder.top, shapeHolder.right, shapeHolder.bottom)
            if (shapeHolder.shapeType == "circle") {
                path.addArc(rect, 0f, 360f)
            } else if (shapeHolder.shapeType == "rectangle") {
                path.addRoundRect(rect, 1f, 1f, Path.Direction.CCW)
            } else if (shapeHolder.shapeType == "rounded_rectangle") {
                path.addRoundRect(rect, 20f, 20f, Path.Direction.CCW)
            } else if (shapeHolder.shapeType == "blur_effect") {
                path.addRoundRect(rect, 1f, 1f, Path.Direction.CCW)
            }
        }

        /**
         * Draws with the fragment's paint field, which updateShapePreview sets before it creates
         * this drawable.
         */
        override fun draw(canvas: Canvas) {
            super.draw(canvas)
            canvas.drawPath(path, paint!!)
            canvas.clipPath(path, Region.Op.DIFFERENCE)
        }
    }

    /**
     * Drag the title view vertically and snap it to the top or bottom
     */
    private fun handleTitleDrag(titleView: View, event: MotionEvent) {
        // Moves the title vertically only, keeping the finger offset from ACTION_DOWN. Moves are
        // applied only while y is not negative. On release it snaps to the bottom edge when past
        // half the layout height and to the top when above half; at exactly half it stays where it
        // is.
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                dX = titleView.x - event.rawX
                dY = titleView.y - event.rawY
                titleTouchMode = MotionEvent.ACTION_DOWN
            }
            MotionEvent.ACTION_MOVE -> {
                if (titleView.y >= 0) {
                    titleView.y = event.rawY + dY
                }
                titleTouchMode = MotionEvent.ACTION_MOVE
            }
            MotionEvent.ACTION_UP -> if (titleView.y > 0 && titleView.y > mainLayout!!.height / 2) {
                titleView.y = (mainLayout!!.height - titleView.height).toFloat()
            } else if (titleView.y < mainLayout!!.height / 2) {
                titleView.y = 0f
            }
        }
    }

    /**
     * A non-empty title shows the label with the chosen colour. An empty or null title hides the
     * label and clears titleText, and the chosen colour is then not stored.
     */
    override fun onTitleSave(title: String?, color: Int) {
        // Update the title and its color
        if (title != null && title.length > 0) {
            titleColor = color
            titleView?.setTextColor(color)
            updateTitle(title)
            titleText = title
            titleView?.visibility = View.VISIBLE
        } else {
            updateTitle("")
            titleText = null
            titleView?.visibility = View.GONE
        }
        updateActionButtons()
    }

    override fun onPause() {
        super.onPause()
    }

    /**
     * Reads the host activity as the context for the repositories and the session user, then
     * records the real display size and sets the default draw colour, white title colour and
     * rectangle tool before any view exists.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
        val hostActivity = activity
        mContext = hostActivity
        if (hostActivity != null) {
            sessionManager = AppSessionManager(hostActivity)
            stepRepository = StepDataRepository(hostActivity)
            uploadRepository = UploadImageRepository(hostActivity)
        }
        user = sessionManager?.getUser()
        cdnSignature = user?.cdnSignature
        val displayMetrics = DisplayMetrics()
        // The window manager comes from mContext, so the host activity must already be attached
        // when onCreate runs.
        val wm = mContext?.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        wm.defaultDisplay.getRealMetrics(displayMetrics)
        screenHeight = displayMetrics.heightPixels
        screenWidth = displayMetrics.widthPixels
        deviceHeight = screenHeight
        deviceWidth = screenWidth
        drawColor = resources.getColor(R.color.default_draw_color)
        titleColor = resources.getColor(R.color.white)
        currentTool = TOOL_RECTANGLE
        fragmentArgs = arguments
    }

    /**
     * Order matters: views are bound before anything that reads them, and the wait dialog exists
     * before loadImage shows it. The image comes from the tour step URL plus cdnSignature when a
     * step is set, otherwise from baseImagePath.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // initialize root view
        val viewRoot = inflater.inflate(R.layout.fragment_image_editor, container, false)
        bindViews(viewRoot)
        setupToolbar()
        setupProgressDialog()
        bindTouchListeners()
        setupOpacitySeekBar()
        setupBlurSeekBar()
        setupDrawOptions()

        // Custom gesture listener
        gestureDetector = GestureDetector(mContext, GestureListener())
        if (tourStep != null) {
            titleText = tourStep!!.step_title
            loadImage("${tourStep!!.image_url}$cdnSignature")
        } else {
            val path = File(baseImagePath).path
            loadImage(path)
        }

        // Update title text
        updateTitle(titleText)
        drawingPane!!.visibility = View.VISIBLE
        drawingPane!!.setImageDrawable(ShapesDrawable(resources, originalMap, shapes))
        // The overlay starts fully transparent. restoreShapes runs afterwards, so a restored
        // opacity value overrides this 0.
        drawingPane!!.alpha = 0f
        if (pendingDto != null) {
            restoreShapes(pendingDto)
        }
        return viewRoot
    }

    /**
     * Tool choices go to a ToolOptionListener bound to this fragment, and the panel root is
     * dragged through onTouch.
     */
    private fun setupDrawOptions() {
        val listener = ToolOptionListener(this)
        val adapter = DrawOptionAdapter(mContext!!)
        val linearLayoutManager = LinearLayoutManager(mContext, LinearLayoutManager.VERTICAL, false)
        adapter.setListener(listener)
        drawOptions!!.layoutManager = linearLayoutManager
        drawOptions!!.adapter = adapter
        drawOptionsRoot!!.setOnTouchListener(this)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Drags the draw-options panel. A move is applied only if the panel stays fully inside
     * editorContainer with a non-negative position. For example, with a 1000-wide container and a
     * 200-wide panel, X + panelDX of 850 is refused and 700 is applied.
     */
    override fun onTouch(view: View, event: MotionEvent): Boolean {
        val X = event.rawX.toInt()
        val Y = event.rawY.toInt()
        when (event.action and MotionEvent.ACTION_MASK) {
            MotionEvent.ACTION_DOWN -> {
                val lParams = view.layoutParams as ConstraintLayout.LayoutParams
                panelDX = (view.x.toInt() - event.rawX).toInt()
                panelDY = (view.y - event.rawY).toInt()
            }
            MotionEvent.ACTION_MOVE -> {
                if (X + panelDX + view.width <= editorContainer!!.width
                    && Y + panelDY + view.height <= editorContainer!!.height
                ) {
                    if (X + panelDX >= 0 && Y + panelDY >= 0) view.animate().x(event.rawX + panelDX).y(event.rawY + panelDY)
                        .setDuration(0).start()
                }
            }
        }
        editorContainer!!.invalidate()
        return true
    }

    override fun onResume() {
        super.onResume()
        // drawingPane is drawn in software, so ShapesDrawable's clipPath and DIFFERENCE operations
        // run on a software canvas.
        drawingPane!!.setLayerType(View.LAYER_TYPE_SOFTWARE, null)
    }

    /**
     * Used to set touch listeners to selection and title views to handle onTouch events
     */
    @SuppressLint("ClickableViewAccessibility")
    fun bindTouchListeners() {
        // Drawing input. TOOL_MOVE consumes touches without drawing. ACTION_DOWN stores the start
        // point, ACTION_MOVE refreshes the preview, and ACTION_UP clamps the end point to the
        // image bounds before deciding whether a shape is kept.
        selectedImageView!!.setOnTouchListener { v, event ->
            //                draw only if a drawing tool is selected
            if (currentTool == TOOL_MOVE) {
                return@setOnTouchListener true
            }
            val action = event.action
            val x = event.x.toInt()
            val y = event.y.toInt()
            when (action) {
                MotionEvent.ACTION_DOWN -> {
                    downX = x
                    downY = y
                    if (SdkUiHelper.debugLogging) Timber.d("$downX----$downY")
                    touchStartPoint = scaleTouchPoint(
                        v as ImageView,
                        editedBitmap,
                        x,
                        y
                    )
                }
                MotionEvent.ACTION_MOVE -> {
                    moveX = x
                    moveY = y
                    if (SdkUiHelper.debugLogging) Timber.d("$moveX----$moveY")
                    updateShapePreview(v as ImageView, editedBitmap, x, y)
                }
                MotionEvent.ACTION_UP -> {
                    moveX = x
                    moveY = y
                    if (moveX > selectedImageView!!.width) {
                        moveX = selectedImageView!!.width
                    }
                    if (moveY > selectedImageView!!.height) {
                        moveY = selectedImageView!!.height
                    }
                    if (moveX < 0) {
                        moveX = 0
                    }
                    if (moveY < 0) {
                        moveY = 0
                    }
                    if (SdkUiHelper.debugLogging) Timber.d("$moveX----$moveY")
                    updateShapePreview(v as ImageView, editedBitmap, x, y)
                    // Only drags that end more than 50 px to the right of and below the start
                    // create a shape, and never with TOOL_SELECT. For example, down (100,100) with
                    // up (180,200) creates one, while up (60,300) just clears the selection and
                    // refreshes.
                    if (downX != moveX) {
                        if (moveX - downX > 50 && moveY - downY > 50 && currentTool != TOOL_SELECT) {
                            // store the drawn shape for further amendments
                            finishShape()
                        } else {
                            clearShapeSelection()
                            refreshEditor()
                        }
                    } else {
                        clearShapeSelection()
                        refreshEditor()
                    }
                }
            }
            true
        }
        if (titleView != null) {
            // Each title touch goes both to the vertical drag and to the gesture detector, so a
            // confirmed single tap opens the title dialog while drags move the title.
            titleView!!.setOnTouchListener { _, event ->
                val title = titleView
                if (title != null) {
                    handleTitleDrag(title, event)
                    gestureDetector?.onTouchEvent(event)
                }
                true
            }
        }
    }

    /**
     * The system back action follows the same discard check as the toolbar arrow.
     */
    override fun onBackPressed() {
        confirmDiscard() // Ask for confirmation before leaving the editor
    }

    /**
     * resetControls runs first, so any click hides the shape buttons. Save first only clears a
     * selected shape, whose label reads "done" without a tour step. With a title it shows the wait
     * dialog and saves 100 ms later; without one it asks for a title.
     */
    override fun onClick(v: View) {
        resetControls()
        if (v.id == R.id.iv_edit_undo) {
            undo()
        } else if (v.id == R.id.iv_edit_redo) {
            redo()
        } else if (v.id == R.id.tv_edit_save) {
            if (selectedShape() != null) {
                clearShapeSelection()
            } else if (hasTitle()) {
                Handler().postDelayed({ saveEditedImage() }, 100)
                showProgress()
            } else {
                showTitleRequired()
            }
        }
    }

    /**
     * Store a moved, resized or rotated shape layout back into its shape
     */
    fun updateShapeFromView(view: View?, width: Int, height: Int) {
        // Reverses addShapeView's geometry: size minus 90 and position plus 45. For example, a
        // 305x190 overlay at (5,35) stores width 215, height 100, left 50 and top 80. It rebuilds
        // the bitmap and mask but leaves the overlays alone. The tagged holder must be in shapes,
        // or indexOf returns -1 and the lookup throws.
        if (view != null) {
            val index = shapes.indexOf(view.tag as ShapeHolder)
            val shapeHolder = shapes[index]
            shapeHolder.width = (width - 90).toFloat()
            shapeHolder.height = (height - 90).toFloat()
            shapeHolder.left = view.x + 45f
            shapeHolder.top = view.y + 45f
            shapeHolder.angle = view.rotation
            shapes[index] = shapeHolder
            val res = resources
            setSourceBitmap(imageUri, sourceBitmap)
            val drawable = ShapesDrawable(res, originalMap, shapes)
            drawingPane?.setImageDrawable(drawable)
        }
    }

    /**
     * Prepare the editable bitmap and canvas from the given bitmap or uri
     */
    fun setSourceBitmap(uri: Uri?, bitmap: Bitmap?) {
        // Bitmaps under 10000000 bytes are doubled in each dimension. For example, an 800x600
        // ARGB_8888 bitmap (1,920,000 bytes) becomes 1600x1200. Without a bitmap, the image is
        // decoded from uri, and a missing file is caught and logged below.
        sourceBitmap = bitmap
        editedBitmap = null
        try {
            var tempBitmap: Bitmap
            if (bitmap != null) {
                tempBitmap = bitmap
                val nh = tempBitmap.height
                val nw = tempBitmap.width
                if (byteCount(tempBitmap) < 10000000) {
                    tempBitmap = Bitmap.createScaledBitmap(tempBitmap, nw * 2, nh * 2, true)
                }
            } else {
                tempBitmap = BitmapFactory.decodeStream(
                    requireActivity().contentResolver.openInputStream(uri!!)
                )
            }
            // A bitmap with no reported config falls back to ARGB_8888 so createBitmap always gets
            // a config.
            val config: Bitmap.Config = if (tempBitmap.config != null) {
                tempBitmap.config
            } else {
                Bitmap.Config.ARGB_8888
            }
            editedBitmap = Bitmap.createBitmap(tempBitmap.width, tempBitmap.height, config)
            canvasRect = RectF(0f, 0f, tempBitmap.width.toFloat(), tempBitmap.height.toFloat())
            val edited = editedBitmap
            if (edited != null) {
                editCanvas = Canvas(edited)
            }
            editCanvas?.drawBitmap(tempBitmap, 0f, 0f, null)
            val rectPaint = Paint(Paint.ANTI_ALIAS_FLAG)
            rectPaint.color = resources.getColor(R.color.ilsdk_colorPrimary)
            // With alpha 0 this rectangle leaves editedBitmap's pixels unchanged.
            rectPaint.alpha = 0
            editCanvas!!.drawRect(canvasRect!!, rectPaint)
            selectedImageView!!.setImageDrawable(null)
            selectedImageView!!.setImageBitmap(editedBitmap)
            selectedImageView!!.invalidate()
            // Step settings are parsed only for a tour step with nothing pending. Storing
            // pendingDto below makes later calls, such as those from refreshEditor, stop here. If
            // parsing throws, pendingDto stays null and the next call parses again.
            if (tourStep == null || pendingDto != null) {
                setupCanvasMeasure()
                return
            }
            try {
                val gson = Gson()
                val settings = JSONObject(tourStep!!.step_settings)
                // The settings are read either from a nested "shapes" object or, when that key is
                // absent, from the whole step_settings JSON.
                val dto: ShapeHolderDTO? = if (settings.has("shapes")) {
                    gson.fromJson<ShapeHolderDTO>(
                        settings.optJSONObject("shapes").toString() + "",
                        ShapeHolderDtoTypeToken().type
                    )
                } else {
                    gson.fromJson<ShapeHolderDTO>(tourStep!!.step_settings, ShapeHolderDtoTypeToken().type)
                }
                pendingDto = dto
                // The title is placed 200 ms later, after layout, using the saved position, and
                // the pre-draw listener is registered on the image view.
                Handler().postDelayed({
                    if (dto?.titlePosition == TITLE_POSITION_BOTTOM) {
                        titleView!!.y = (mainLayout!!.height - titleView!!.height).toFloat()
                    } else {
                        titleView!!.y = 0f
                    }
                }, 200)
                selectedImageView!!.viewTreeObserver.addOnPreDrawListener(ShapeLayoutPreDrawListener(this))
            } catch (e: Exception) {
                if (SdkUiHelper.debugLogging) Timber.e("Exception caught while setting up bit map ==>> %s", e.message)
            }
        } catch (e: FileNotFoundException) {
            if (SdkUiHelper.debugLogging) Timber.e("Exception caught while check image size ==>> %s", e.message)
        }
    }

    fun onTransformIdle(view: View?) {}

    private fun onPermissionDenied() {}

    fun handleStoragePath(event: String?) {}

    companion object {
        /**
         * Tool ids compared against currentTool. -1, set outside this table, means no tool.
         */
        internal const val TOOL_RECTANGLE = 2
        private const val TOOL_MOVE = 0
        internal const val TOOL_CIRCLE = 3
        internal const val TOOL_ROUNDED_RECT = 4
        internal const val TOOL_BLUR = 5
        internal const val TOOL_SELECT = 7
        /**
         * Caps drawingPane alpha at 0.9, since alpha is progress/100.
         */
        private const val MAX_OPACITY = 90
        private const val MAX_BLUR = 25
        private const val DEFAULT_BLUR = 25
        private const val TITLE_POSITION_TOP = "top"
        private const val TITLE_POSITION_BOTTOM = "bottom"
        private const val TITLE_DIALOG = "EditMessageStepDialog"
        private const val REQUEST_CODE_EDIT = 1254
        private const val DEFAULT_RADIUS = 25

        /**
         * convert value to device pixels
         */
        private fun toDevicePixels(value: Float, ctx: Context?): Int {
            // Converts dp to px using densityDpi over the 160 default. For example, 25 at 480 dpi
            // gives 75.
            return (value * (ctx!!.resources.displayMetrics.densityDpi / DisplayMetrics.DENSITY_DEFAULT.toFloat())).toInt()
        }

        /**
         * Adds ±90° to the line's slope angle depending on whether p2 lies right or left of p1,
         * and returns degrees. For example, (0,0) to (1,1) gives 45 + 90 = 135.
         */
        fun angleOf(p1X: Double, p1Y: Double, p2X: Double, p2Y: Double): Double {
            return Math.toDegrees(
                (Math.atan((p2Y - p1Y) / (p2X - p1X)).toFloat()
                        + ((if (p2X >= p1X) 90 else -90) * Math.PI / 180).toFloat()).toDouble()
            )
        }

        fun displayWidth(): Int {
            // Reads the system resources, so the value does not depend on this fragment's context.
            return Resources.getSystem().displayMetrics.widthPixels
        }

        fun displayHeight(): Int {
            // Returns the system display height minus 100 px.
            return Resources.getSystem().displayMetrics.heightPixels - 100
        }
    }
}
