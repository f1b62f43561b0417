/*
 * Builds tracker marker bitmaps by recoloring SVG raw resources and drawing an avatar beneath a
 * frame, and also formats timestamps, money amounts and model labels. generateTrackerIcon and
 * generateTrackerFrame both call renderSvgFrame for the frame picture. For the avatar they either
 * decode the tracker photo or call drawDefaultAvatar. They then draw the avatar first and the
 * frame over it, on a canvas the size of the frame, and shrink the result with resizeBitmapFitXY.
 * The object keeps no state between calls.
 */
package ru.obbevan.geoplaner.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Picture
import android.graphics.RectF
import android.graphics.drawable.BitmapDrawable
import android.text.format.DateUtils

import com.caverock.androidsvg.PreserveAspectRatio
import com.caverock.androidsvg.SVG

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

import ru.obbevan.geoplaner.R
import ru.obbevan.geoplaner.net.entity.ProfileTrackerColor
import ru.obbevan.geoplaner.net.entity.ProfileTrackerDTO
import ru.obbevan.geoplaner.net.entity.ProfileTrackerFrame
import ru.obbevan.geoplaner.net.entity.TimeZone
import ru.obbevan.geoplaner.net.entity.TrackerModel

object Utils {

    fun generateTrackerIcon(context: Context, tracker: ProfileTrackerDTO): BitmapDrawable {
        val frame = tracker.frame
        val color = tracker.color
        val photo = tracker.image64x64

        val svgFrame = renderSvgFrame(context, frame, color)

        // A photo is stretched to 128x128 without keeping its aspect ratio, while the default
        // avatar is fitted into 160x160 keeping its aspect ratio, so the two cases give avatars of
        // different sizes.
        val processedImage = if (photo != null) {
            val bitmap = BitmapFactory.decodeByteArray(photo, 0, photo.size)
            Bitmap.createScaledBitmap(bitmap, 128, 128, false)
        } else {
            val defaultAvatar = drawDefaultAvatar(context, color)
            resizeBitmapFitXY(160, 160, defaultAvatar)
        }

        val bitmap = Bitmap.createBitmap(svgFrame.width, svgFrame.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)

        val xImagePos = canvas.width / 2 - processedImage.width / 2
        // The avatar's center sits 160 px above the canvas bottom and is then nudged 5 px down;
        // e.g. a 128 px photo starts at height - 160 - 64 + 5.
        val yImagePos = canvas.height - 160 - processedImage.height / 2

        canvas.drawBitmap(processedImage, xImagePos.toFloat(), yImagePos + 5f, null)
        // Drawn after the avatar, so opaque frame pixels cover the photo.
        svgFrame.draw(canvas)

        val resizedBitmap = resizeBitmapFitXY(250, 250, bitmap)

        return BitmapDrawable(context.resources, resizedBitmap)
    }

    /**
     * Same composition as generateTrackerIcon, but with a 160 px photo or 200 px default avatar,
     * and a 200x200 result.
     */
    fun generateTrackerFrame(context: Context, frame: ProfileTrackerFrame, color: ProfileTrackerColor, photo: ByteArray?): BitmapDrawable {
        val svgFrame = renderSvgFrame(context, frame, color)

        val bitmap = Bitmap.createBitmap(svgFrame.width, svgFrame.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)

        val avatarSide = 160
        val processedImage = if (photo != null) {
            val bitmap = BitmapFactory.decodeByteArray(photo, 0, photo.size)
            Bitmap.createScaledBitmap(bitmap, avatarSide, avatarSide, false)
        } else {
            val defaultAvatar = drawDefaultAvatar(context, color)
            resizeBitmapFitXY(200, 200, defaultAvatar)
        }

        val xImagePos = canvas.width / 2 - processedImage.width / 2
        val yImagePos = canvas.height - avatarSide - processedImage.height / 2

        canvas.drawBitmap(processedImage, xImagePos.toFloat(), yImagePos + 5f, null)
        canvas.drawPicture(svgFrame)

        val resizedBitmap = resizeBitmapFitXY(200, 200, bitmap)

        return BitmapDrawable(context.resources, resizedBitmap)
    }

    fun renderSvgFrame(context: Context, frame: ProfileTrackerFrame, color: ProfileTrackerColor): Picture {
        // The raw resource is found by name, point_ plus the lowercased enum name; an unknown name
        // gives id 0, which openRawResource rejects with an exception.
        val stream = context.resources.openRawResource(context.resources.getIdentifier("point_${frame.name.lowercase(Locale.getDefault())}", "raw", context.packageName))
        val frameFile = stream.bufferedReader().use { it.readText() }

        val colorHex = when (color) {
            ProfileTrackerColor.BLUE -> "#0085CA"
            ProfileTrackerColor.PURPLE -> "#800080"
            ProfileTrackerColor.RED -> "#cc0088"
            ProfileTrackerColor.GREEN -> "#88cc00"
        }

        // Every exact, case-sensitive occurrence of #0085CA in the SVG text becomes the tracker
        // color.
        val modifiedFile = frameFile.replace("#0085CA", colorHex)
        val svg = SVG.getFromString(modifiedFile)
        // LETTERBOX keeps the SVG's aspect ratio when it is scaled to a viewport.
        svg.documentPreserveAspectRatio = PreserveAspectRatio.LETTERBOX
        return svg.renderToPicture()
    }

    fun drawDefaultAvatar(context: Context, trackerColor: ProfileTrackerColor): Bitmap {
        val stream = context.resources.openRawResource(R.raw.default_face)
        val defaultAvatarFile = stream.bufferedReader().use { it.readText() }

        val colorHex = when (trackerColor) {
            ProfileTrackerColor.BLUE -> "#0085ca"
            ProfileTrackerColor.PURPLE -> "#800080"
            ProfileTrackerColor.RED -> "#cc0088"
            ProfileTrackerColor.GREEN -> "#88cc00"
        }

        // Here the lowercase spelling is replaced, so only that spelling in default_face is
        // recolored.
        val modifiedFile = defaultAvatarFile.replace("#0085ca", colorHex)

        val defaultImageSvg = SVG.getFromString(modifiedFile)
        defaultImageSvg.documentPreserveAspectRatio = PreserveAspectRatio.LETTERBOX
        val picture = defaultImageSvg.renderToPicture()

        val bitmap = Bitmap.createBitmap(picture.width, picture.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)

        val backgroundPaint = Paint()
        backgroundPaint.color = Color.WHITE
        // A white disk inset 20 px from the top and bottom lies under the face, so transparent
        // parts of the SVG show white; e.g. a 200 px high picture gets radius 80.
        canvas.drawCircle(
                (bitmap.width / 2).toFloat(),
                (bitmap.height / 2).toFloat(),
                (bitmap.height / 2 - 20).toFloat(),
                backgroundPaint
        )

        canvas.drawPicture(picture)

        return bitmap
    }

    /**
     * Matrix.ScaleToFit.CENTER keeps the aspect ratio: a 200x100 source drawn into 250x250 is
     * scaled by 1.25 to 250x125 and centered with 62.5 px of transparency above and below.
     */
    private fun resizeBitmapFitXY(width: Int, height: Int, bitmap: Bitmap): Bitmap {
        val outBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)

        val canvas = Canvas(outBitmap)
        val transform = Matrix()

        transform.setRectToRect(
                RectF(0f, 0f, bitmap.width.toFloat(), bitmap.height.toFloat()),
                RectF(0f, 0f, width.toFloat(), height.toFloat()),
                Matrix.ScaleToFit.CENTER
        )

        val paint = Paint()
        paint.isFilterBitmap = true
        canvas.drawBitmap(bitmap, transform, paint)
        return outBitmap
    }

    /**
     * Uses one scale factor chosen by orientation and centers along the other axis. For example, a
     * 400x200 bitmap into height 100, width 100 takes sc = 100/200 = 0.5, giving 200x100 shifted
     * by dx = -50, so the sides are cut off.
     */
    fun resizeBitmapCrop(bitmap: Bitmap, height: Int, width: Int): Bitmap {
        val sx = height.toFloat() / bitmap.height
        val sy = width.toFloat() / bitmap.width

        var sc: Float
        var dx = 0f
        var dy = 0f

        if (bitmap.width > bitmap.height) {
            sc = sx
            dx = (width - sc * bitmap.width) * 0.5f
        } else {
            sc = sy
            dy = (height - sc * bitmap.height) * 0.5f
        }

        val outBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(outBitmap)

        val transform = Matrix()
        // postTranslate then preScale makes a matrix that scales first and translates afterwards,
        // so dx and dy are in output pixels.
        transform.postTranslate(dx, dy)
        transform.preScale(sc, sc)

        val paint = Paint()
        paint.isFilterBitmap = true
        canvas.drawBitmap(bitmap, transform, paint)

        return outBitmap
    }

    /**
     * A filled circle of radius 22 in a 44x44 transparent bitmap, touching all four edges.
     */
    fun drawHistoryDot(): Bitmap {
        val bitmap = Bitmap.createBitmap(44, 44, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)

        val backgroundPaint = Paint()
        backgroundPaint.color = Color.parseColor("#cc0099")
        canvas.drawCircle(bitmap.width / 2f, bitmap.height / 2f, 22.0f, backgroundPaint)

        return bitmap
    }

    fun msToDate(ms: Long, tz: TimeZone, threehoursfix: Boolean): String {
        val calendar = Calendar.getInstance(tz.timeZone)

        val msStr = ms.toString()
        val threeZeros = "000"
        // Values under 13 digits are read as seconds and get three zeros appended; e.g. 1700000000
        // becomes 1700000000000.
        val filledMs = if (msStr.length < 13) "$msStr$threeZeros".toLong() else ms

        calendar.timeInMillis = filledMs

        // Shifts the instant itself by three hours before formatting.
        if (threehoursfix) calendar.add(Calendar.HOUR, 3)

        var locale = Locale("ru")
        var dateFormat: SimpleDateFormat

        // Only the time is printed when the instant falls on the current day according to
        // DateUtils.isToday; otherwise the date is printed too.
        if (DateUtils.isToday(calendar.timeInMillis)) {
            dateFormat = SimpleDateFormat("HH:mm:ss", locale)
        } else {
            dateFormat = SimpleDateFormat("dd/MM/yyyy HH:mm:ss", locale)
        }
        // Without this the formatter would use the device's default zone rather than tz.
        dateFormat.timeZone = tz.timeZone
        return dateFormat.format(calendar.time)
    }

    /**
     * Same seconds rule as msToDate, but always adds three hours and always prints only HH:mm:ss.
     */
    fun msToDateTime(ms: Long, tz: TimeZone): String {
        val calendar = Calendar.getInstance(tz.timeZone)

        val msStr = ms.toString()
        val threeZeros = "000"
        val filledMs = if (msStr.length < 13) "$msStr$threeZeros".toLong() else ms

        calendar.timeInMillis = filledMs
        calendar.add(Calendar.HOUR, 3)

        val locale = Locale("ru")

        val dateFormat = SimpleDateFormat("HH:mm:ss", locale)
        dateFormat.timeZone = tz.timeZone
        return dateFormat.format(calendar.time)
    }

    /**
     * Splits kopecks into whole rubles and a remainder padded to two digits; e.g. 12345 gives
     * 123.45 and 5 gives 0.05.
     */
    fun convertPennyToRubText(penny: Long) = "${penny / 100}.${(penny % 100).toString().padStart(2, '0')}"

    /**
     * Wraps displayName in parentheses with underscores turned into spaces; SH991 gets a fixed
     * label instead.
     */
    fun getDisplayModelName(model: TrackerModel): String {
        if (model == TrackerModel.SH991) {
            return "(GOZO)"
        }
        return "(" + model.displayName.replace("_", " ") + ")"
    }

}
