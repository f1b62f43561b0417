/*
 * Lets the user name a tracker during activation, choose its color and frame, set or clear its
 * photo, and then save it all and move on to the next screen. onViewCreated builds a ViewPager
 * with one page per ProfileTrackerFrame drawn in currentColor, a row of three other colors, and
 * one dot per page. The fields currentColor, currentFrame and lastPosition are shared by the
 * pager, the dots and the save request. A pager tap leads to the camera or the gallery,
 * onActivityResult crops the image to 256 by 256 and uploads it, and the reloaded profile triggers
 * a frame rebuild.
 */
package ru.obbevan.geoplaner.fragment

import android.Manifest
import android.app.Activity
import android.app.ProgressDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.text.Editable
import android.text.Html
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.AppCompatEditText
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearSnapHelper
import androidx.viewpager.widget.ViewPager

import com.google.firebase.crashlytics.FirebaseCrashlytics

import java.io.ByteArrayOutputStream
import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.jetbrains.anko.AnkoLogger
import org.jetbrains.anko.error
import org.jetbrains.anko.indeterminateProgressDialog
import org.jetbrains.anko.selector

import ru.obbevan.geoplaner.Geoplaner
import ru.obbevan.geoplaner.R
import ru.obbevan.geoplaner.activity.ActivationActivity
import ru.obbevan.geoplaner.activity.MapActivity
import ru.obbevan.geoplaner.adapter.FramesPagerAdapter
import ru.obbevan.geoplaner.context.UserContext
import ru.obbevan.geoplaner.net.ApiClient
import ru.obbevan.geoplaner.net.entity.PhotoRequest
import ru.obbevan.geoplaner.net.entity.ProfileTrackerColor
import ru.obbevan.geoplaner.net.entity.ProfileTrackerFrame
import ru.obbevan.geoplaner.net.entity.TrackerModel
import ru.obbevan.geoplaner.utils.KeyboardUtils
import ru.obbevan.geoplaner.utils.Utils

class ObbevanTrackerInfoActivationFragment : Fragment() {
    /**
     * Absolute path of the temp file the camera writes into. createPhotoFile sets it before the
     * camera starts, and onActivityResult reads it back for request 391.
     */
    var photoTempFile: String? = null
    /**
     * Index of the selected pager page, which is also the index into dots and into
     * ProfileTrackerFrame.values(). It is kept across setFrames calls, so a rebuilt pager reopens
     * on the same frame.
     */
    var lastPosition = 0
    val log = AnkoLogger(ObbevanTrackerInfoActivationFragment::class.java)
    /**
     * Built on first access from the current view, so it must not be read before onViewCreated.
     * After that the same three ImageViews are reused.
     */
    val colorViews: ArrayList<ImageView> by lazy {
        arrayListOf(
            requireView().findViewById<ImageView>(R.id.activation_obbevan_info_color_1),
            requireView().findViewById<ImageView>(R.id.activation_obbevan_info_color_2),
            requireView().findViewById<ImageView>(R.id.activation_obbevan_info_color_3)
        )
    }
    val snapHelper = LinearSnapHelper()
    /**
     * Color used to draw every frame and sent with the save request. Taps in the color row change
     * it.
     */
    var currentColor: ProfileTrackerColor = ProfileTrackerColor.RED
    /**
     * Frame sent with the save request, set from the selected page index in onPageSelected.
     */
    var currentFrame: ProfileTrackerFrame = ProfileTrackerFrame.SIMPLE
    /**
     * One bullet TextView per frame page, in page order. The selected one is colored normal and
     * the rest gray.
     */
    val dots: MutableList<TextView> = mutableListOf()
    /**
     * These services come from the application object, which must be a Geoplaner. Each one is
     * looked up on first use.
     */
    val utils: Utils by lazy { (requireActivity().application as Geoplaner).utils }
    val userContext: UserContext by lazy { (requireActivity().application as Geoplaner).userContext }
    val apiClient: ApiClient by lazy { (requireActivity().application as Geoplaner).apiClient }
    /**
     * Created from the host activity on first use and shared by saveTrackerInfo and
     * saveTrackerPhoto, which show and dismiss it around their network calls.
     */
    val loadingDialog: ProgressDialog by lazy {
        requireActivity().indeterminateProgressDialog("Пожалуйста, подождите", "Загрузка")
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?) = inflater.inflate(
        R.layout.fragment_obbevan_tracker_info_activation,
        container,
        false
    )

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Each new view starts from red, whatever color was picked before.
        currentColor = ProfileTrackerColor.RED
        // setFrames runs before drawControlsDots. On this first call, its setCurrentItem comes
        // before the page listener is attached, so no listener reads the still empty dots list.
        setFrames()
        setColorsList()
        drawControlsDots()
        // The save button is enabled only while the name field has text. saveTrackerInfo still
        // rejects names made only of spaces.
        requireView().findViewById<AppCompatEditText>(R.id.activation_obbevan_info_name)
            .addTextChangedListener(
                object : TextWatcher {
                    override fun afterTextChanged(s: Editable?) {
                        val button = requireView().findViewById<Button>(R.id.activation_obbevan_info_save)
                        button.isEnabled = s!!.isNotEmpty()
                    }

                    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                    }

                    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    }

                }
            )
        requireView().findViewById<Button>(R.id.activation_obbevan_info_save)
            .setOnClickListener {
                // Hides the keyboard, then runs the save, which checks the name again by itself.
                KeyboardUtils.hideKeyboard(activity)
                saveTrackerInfo()
            }
    }

    /**
     * Rebuilds the frame pages so they show the photo from the freshly loaded profile. It is
     * called after a photo upload or removal.
     */
    fun updateData() {
        setFrames()
    }

    /**
     * Builds one drawable per ProfileTrackerFrame, in enum order, from currentColor and the
     * tracker's image64x64, and installs them in a new pager adapter. Page index and enum index
     * therefore match, which onPageSelected relies on.
     */
    fun setFrames() {
        val images: MutableList<Drawable> = mutableListOf()
        ProfileTrackerFrame.values().forEach {
            images.add(
                utils.generateTrackerFrame(
                    requireActivity(), it, currentColor, if (userContext.userProfile.trackers?.isNotEmpty() == true) {
                        userContext.userProfile.getTracker(requireArguments().getLong("trackerId")).image64x64
                    } else {
                        null
                    }
                )
            )
        }
        requireView().findViewById<ViewPager>(R.id.obbevan_activation_info_frames).adapter =
            FramesPagerAdapter(
                images,
                requireContext(),
                {
                    // Tapping a page offers the camera or the gallery in a two-item selector.
                    requireActivity()
                        .selector(
                            "Фото",
                            listOf(
                                "Сделать фото", "Из галереи"
                            )
                        ) { _, i ->
                            when (i) {
                                0 -> {
                                    // Goes to the camera only when permission is already granted.
                                    // Otherwise checkPhotoPermission has just asked for it, and
                                    // onRequestPermissionsResult starts the camera if the user
                                    // agrees.
                                    if (checkPhotoPermission()) takePhoto()
                                }
                                1 -> {
                                    getImageFromGallery()
                                }
                            }
                        }
                }
            )

        // No animation is used, so a rebuild after a color change looks like a redraw of the same
        // page.
        requireView().findViewById<ViewPager>(R.id.obbevan_activation_info_frames).setCurrentItem(lastPosition, false)
        requireView().findViewById<ViewPager>(R.id.obbevan_activation_info_frames)
            .addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
                override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                }

                // Moves the highlight from the previous dot to the new one and records the frame.
                // Example: going from page 0 to page 2 turns dots[0] gray and dots[2] normal, and
                // sets currentFrame to the third enum value.
                override fun onPageSelected(position: Int) {
                    dots[lastPosition].setTextColor(
                        resources.getColor(R.color.gray)
                    )
                    dots[position].setTextColor(
                        resources.getColor(R.color.normal)
                    )
                    currentFrame = ProfileTrackerFrame.values()[position]
                    if (lastPosition != position) {
                        lastPosition = position
                    }
                }

                override fun onPageScrollStateChanged(state: Int) {
                }

            })
    }

    /**
     * Fills the three color views with the colors other than the current one, so the current color
     * is not offered. Tapping one makes it current, then redraws this row and the frame pages. The
     * loop needs at least three colors besides the current one. Example: with RED current, the
     * views show the remaining colors in enum order.
     */
    fun setColorsList() {
        val selectorColors: List<ProfileTrackerColor> =
            ProfileTrackerColor.values()
                .filter { it != currentColor }
        for (index in 0..2) {
            when (selectorColors[index]) {
                ProfileTrackerColor.RED -> colorViews[index].setBackgroundResource(R.drawable.tracker_color_red)
                ProfileTrackerColor.GREEN -> colorViews[index].setBackgroundResource(R.drawable.tracker_color_green)
                ProfileTrackerColor.PURPLE -> colorViews[index].setBackgroundResource(R.drawable.tracker_color_purple)
                ProfileTrackerColor.BLUE -> colorViews[index].setBackgroundResource(R.drawable.tracker_color_blue)
            }
            colorViews[index].setOnClickListener {
                currentColor = selectorColors[index]
                setColorsList()
                setFrames()
            }
        }
    }

    /**
     * Adds one bullet per frame to the dot row, but only while dots is empty, so repeated calls
     * add nothing. The dot at lastPosition starts highlighted.
     */
    private fun drawControlsDots() {
        if (dots.isEmpty()) {
            for (i in 0 until ProfileTrackerFrame.values().size) {
                val textView = TextView(context)
                textView.text = Html.fromHtml("&#8226;")
                textView.textSize = 35f
                textView.setTextColor(resources.getColor(R.color.gray))
                requireView()
                    .findViewById<LinearLayout>(R.id.obbevan_activation_info_frames_dots)
                    .addView(
                        textView
                    )

                dots.add(textView)
            }
            dots[lastPosition].setTextColor(resources.getColor(R.color.normal))
        }
    }

    /**
     * Sends the name, currentColor and currentFrame for the trackerId argument, reloads the
     * profile, and then picks the next screen.
     */
    fun saveTrackerInfo() {
        val name = requireView().findViewById<AppCompatEditText>(R.id.activation_obbevan_info_name)
            .text
            .toString()
        // isBlank catches an empty name and one made only of whitespace. Nothing is sent in either
        // case.
        if (name.isBlank()) {
            Toast.makeText(
                requireActivity(),
                "Пожалуйста, введите имя OBBEVAN",
                Toast.LENGTH_SHORT
            )
                .show()
            return
        }
        // The network call runs on the IO dispatcher. Dialog, profile and navigation work stays on
        // Main. A failure closes the loading dialog and tells the user, who may save again.
        GlobalScope.launch(Dispatchers.Main) {
            try {
                loadingDialog.show()
                withContext(Dispatchers.IO) {
                    apiClient.saveProfileTrackerCNF(
                        userContext.sessionId, requireArguments().getLong("trackerId"), currentColor, name, currentFrame
                    )
                }
                userContext.userProfile = (activity as ActivationActivity).getProfile()
                val tracker = userContext.userProfile.getTracker(requireArguments().getLong("trackerId"))
                // This tracker becomes the selected one only if the profile has none selected yet,
                // so an existing choice is kept.
                if (userContext.userProfile.selectedTracker == null) {
                    withContext(Dispatchers.IO) {
                        apiClient.setSelectedTracker(userContext.sessionId, tracker.trackerId)
                    }
                }
                loadingDialog.dismiss()
                // Goes to the host's toMoskvActivation only when trackerUID is non-null, not equal
                // to 0L, and the model is OBBEVAN_X, OBBEVAN_P or OBBEVAN_P_ECO. Every other case
                // opens the map. Example: an OBBEVAN_P with a null trackerUID opens MapActivity
                // with isWatches false.
                if (tracker.trackerUID?.equals(0L) != true && tracker.trackerUID != null && listOf(
                        TrackerModel.OBBEVAN_X,
                        TrackerModel.OBBEVAN_P,
                        TrackerModel.OBBEVAN_P_ECO
                    ).contains(tracker.model)
                ) {
                    (activity as ActivationActivity).toMoskvActivation(tracker.trackerId)
                } else {
                    startActivity(
                        Intent(activity, MapActivity::class.java).also {
                            it.putExtra("trackerId", requireArguments().getLong("trackerId"))
                            // Tells MapActivity that it is opened straight after activation.
                            it.putExtra("after-activation", true)
                            // isWatches is false only for OBBEVAN_P and OBBEVAN_P_ECO and true for
                            // every other model.
                            it.putExtra(
                                "isWatches", if (listOf(TrackerModel.OBBEVAN_P, TrackerModel.OBBEVAN_P_ECO).contains(tracker.model)) {
                                    false
                                } else {
                                    true
                                }
                            )
                            it.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                        }
                    )
                }
            } catch (e: Exception) {
                // The dialog is also dismissed on failure, so a failed save does not leave it
                // open.
                loadingDialog.dismiss()
                FirebaseCrashlytics.getInstance().log(e.toString())
                log.error(e.message)
                Toast.makeText(
                    requireActivity(),
                    "Ошибка при обновлении данных. Пожалуйста, попробуйте снова через некоторое время или обратитесь в техническую поддержку.",
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
    }

    /**
     * Compresses the photo to PNG bytes, uploads them for the trackerId argument, reloads the
     * profile, and rebuilds the frame pages with the new image.
     */
    fun saveTrackerPhoto(photo: Bitmap) {
        GlobalScope.launch(Dispatchers.Main) {
            try {
                loadingDialog.show()
                val bos = ByteArrayOutputStream()
                photo.compress(Bitmap.CompressFormat.PNG, 90, bos)
                // The bitmap is recycled right after compression, so callers must not use it once
                // this coroutine has run.
                photo.recycle()
                val photoRequest = PhotoRequest().also {
                    it.photo = bos.toByteArray()
                }
                withContext(Dispatchers.IO) {
                    apiClient.setProfileTrackerPhoto(
                        userContext.sessionId, requireArguments().getLong("trackerId"), photoRequest
                    )
                }
                // The profile is reloaded so that updateData draws the frames from the new
                // image64x64.
                userContext.userProfile = (activity as ActivationActivity).getProfile()
                loadingDialog.dismiss()
                Toast.makeText(
                    requireActivity(), "Фото обновлено", Toast.LENGTH_SHORT
                )
                    .show()
                updateData()
            } catch (e: Exception) {
                loadingDialog.dismiss()
                FirebaseCrashlytics.getInstance().log(e.toString())
                log.error(e.message)
                Toast.makeText(
                    requireActivity(),
                    "Ошибка при обновлении данных. Пожалуйста, попробуйте снова через некоторое время или обратитесь в техническую поддержку.",
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
    }

    /**
     * Removes the tracker's photo on the server, reloads the profile, redraws the frames and asks
     * the host, cast to MapActivity, to refresh its tracker list. Unlike the other two server
     * calls, it shows no loading dialog.
     */
    fun clearTrackerPhoto() {
        GlobalScope.launch(Dispatchers.Main) {
            try {
                withContext(Dispatchers.IO) {
                    apiClient.clearProfileTrackerPhoto(
                        userContext.sessionId, requireArguments().getLong("trackerId")
                    )
                }
                userContext.userProfile = (activity as ActivationActivity).getProfile()
                Toast.makeText(
                    requireActivity(), "Фото удалено", Toast.LENGTH_SHORT
                )
                    .show()
                updateData()
                (activity as MapActivity).updateTrackersList()
            } catch (e: Exception) {
                FirebaseCrashlytics.getInstance().log(e.toString())
                log.error(e.message)
                Toast.makeText(
                    requireActivity(),
                    "Ошибка при обновлении данных. Пожалуйста, попробуйте снова через некоторое время или обратитесь в техническую поддержку.",
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
    }

    /**
     * The camera writes the full image into a new temp file behind a FileProvider uri, not into
     * the result intent, which is why onActivityResult reads photoTempFile. If no app handles the
     * capture intent, nothing starts, but the temp file has already been created.
     */
    fun takePhoto() {
        val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        takePictureIntent.putExtra(
            MediaStore.EXTRA_OUTPUT,
            FileProvider.getUriForFile(
                requireContext(), "ru.obbevan.geoplaner.fileprovider", createPhotoFile()
            )
        )
        if (takePictureIntent.resolveActivity(requireActivity().packageManager) != null) {
            startActivityForResult(
                takePictureIntent, 391
            )
        }
    }

    /**
     * createTempFile puts a generated part between the prefix and the .jpg suffix in the app's
     * external Pictures folder, so each call makes a new file.
     */
    private fun createPhotoFile() =
        File.createTempFile(
            "tracker-photo", ".jpg", requireActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES)
        ).also {
            photoTempFile = it.absolutePath
        }

    /**
     * Both sources are scaled and cropped to 256 by 256 through resizeBitmapCrop before
     * saveTrackerPhoto uploads them.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // 391: photo from camera, 392: image picked from gallery
        if (requestCode == 391 && resultCode == Activity.RESULT_OK) {
            val bitmap = BitmapFactory.decodeFile(photoTempFile)
            saveTrackerPhoto(utils.resizeBitmapCrop(bitmap, 256, 256))
        }
        if (requestCode == 392 && resultCode == Activity.RESULT_OK && data != null) {
            // A gallery result without a uri is ignored.
            if (data.data != null) {
                val bitmap =
                    MediaStore.Images.Media.getBitmap(requireActivity().contentResolver, data.data)
                saveTrackerPhoto(utils.resizeBitmapCrop(bitmap, 256, 256))
            }
        }
    }

    /**
     * Opens a chooser for any image through ACTION_GET_CONTENT. The picked uri comes back to
     * onActivityResult under request code 392.
     */
    fun getImageFromGallery() {
        val intent = Intent()
        intent.type = "image/*"
        intent.action = Intent.ACTION_GET_CONTENT

        startActivityForResult(
            Intent.createChooser(
                intent, "Выберите изображение"
            ), 392
        )
    }

    /**
     * Asks for the camera permission when it is missing, then checks again. The request is
     * answered later, so right after asking this returns false, and onRequestPermissionsResult
     * starts the camera instead.
     */
    fun checkPhotoPermission(): Boolean {
        if (ContextCompat.checkSelfPermission(requireActivity(), Manifest.permission.CAMERA)
            != PackageManager.PERMISSION_GRANTED
        ) {
            requestPermissions(
                arrayOf(Manifest.permission.CAMERA), 382
            )
        }

        return ContextCompat.checkSelfPermission(requireActivity(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == 382) {
            // Only the first result is checked, since request 382 asks for the camera permission
            // alone. An empty result array means the request was cancelled, and nothing happens.
            if (permissions.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                takePhoto()
            }
        }
    }
}
