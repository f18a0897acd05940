/*
 * Groups device and formatting helpers used around analytics payloads. The instance methods read
 * the display size and need an Activity context. The companion builds identifiers, a GMT timestamp
 * and SHA-256 hex strings. When SdkUiHelper.debugLogging is on, it also serializes a payload with
 * Gson, pretty-prints it and writes it to a private file. getAndroidId returns a fixed marker
 * instead of the system id when build properties match emulator patterns.
 */
package GarroNia.OPEN_BRACE

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.os.Build.BRAND
import android.os.Build.DEVICE
import android.os.Build.FINGERPRINT
import android.os.Build.HARDWARE
import android.os.Build.MANUFACTURER
import android.os.Build.MODEL
import android.os.Build.PRODUCT
import android.provider.Settings
import android.util.DisplayMetrics
import android.util.Log
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonParser
import org.zenvenix.creator.restapi.model.InsightAnalyticsPushClientBody
import timber.log.Timber
import java.io.IOException
import java.io.OutputStreamWriter
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.security.SecureRandom
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID

class DeviceHelper {

    /**
     * Casts context to Activity, so any other Context type throws ClassCastException; the result
     * is the default display's width in pixels.
     */
    fun getScreenWidth(context: Context):Long {
        val displayMetrics = DisplayMetrics()
        (context as Activity).windowManager.defaultDisplay.getMetrics(
            displayMetrics
        )
        return displayMetrics.widthPixels.toLong()
    }


    /**
     * Has the same Activity requirement as getScreenWidth and returns the default display's height
     * in pixels.
     */
    fun getScreenHeight(context: Context):Long {
        val displayMetrics = DisplayMetrics()
        (context as Activity).windowManager.defaultDisplay.getMetrics(
            displayMetrics
        )
        return displayMetrics.heightPixels.toLong()
    }


    companion object {
        /**
         * Closed set of lowercase letters used in random strings.
         */
        private const val LOWERCASE_CHARS = "abcdefghijklmnopqrstuvwxyz"

        /**
         * Closed set of uppercase letters used in random strings.
         */
        private val UPPERCASE_CHARS = LOWERCASE_CHARS.uppercase(Locale.getDefault())

        /**
         * Closed set of digits used in random strings.
         */
        private const val DIGITS = "0123456789"

        /**
         * Closed set of alphanumeric (lowercase + uppercase + digits) characters
         * used in random strings.
         */
        private val ALPHANUMERIC = LOWERCASE_CHARS + UPPERCASE_CHARS + DIGITS

        /**
         * [SecureRandom] instance used for random number generation.
         */
        private val RANDOM = SecureRandom()

        /**
         * Number of random characters generated in [generateUuid].
         */
        private const val ID_LENGTH = 32

        /**
         * Prints a sequence of random alphanumeric characters (A-Z lower and uppercase, 0-9)
         * to standard output and returns a random UUID string.
         *
         * @return [String]
         */

        @SuppressLint("DefaultLocale")
        fun generateUuid(): String {
            val stringBuilder = StringBuilder(ID_LENGTH)

            for (i in 0 until ID_LENGTH) {
                // The index ranges from 0 to 61, since ALPHANUMERIC joins 26 lowercase letters, 26
                // uppercase letters and 10 digits.
                val index = RANDOM.nextInt(ALPHANUMERIC.length)
                val randomChar = ALPHANUMERIC[index]
                System.out.format("%d\t:\t%c%n", index, randomChar)
                stringBuilder.append(randomChar)
            }

            return UUID.randomUUID().toString()
        }

        /**
         * Get GMT string value for the current system time using the format "yyyy-MM-dd HH:mm:ss".
         *
         * @return Datetime GMT string
         */

        val timestampGmt: String
            get() {
                // A new formatter is built on each read, so no SimpleDateFormat instance is shared
                // between threads. The zone is set to GMT so the string does not depend on the
                // device's time zone.
                val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
                dateFormat.timeZone = TimeZone.getTimeZone("GMT")
                return dateFormat.format(Date())
            }

        // Computes the sha256 hash of a given string
        fun sha256(s: String): String {
            return try {
                val digest = MessageDigest.getInstance("SHA256")
                digest.update(s.toByteArray())
                val messageDigest: ByteArray = digest.digest()

                val hexString = StringBuilder()
                for (i in messageDigest.indices) {
                    // Masking with 0xFF turns the signed byte into a value from 0 to 255. Byte -1
                    // becomes "ff", and byte 10 gives "a", which the next line pads to "0a". Each
                    // byte thus yields exactly two hex digits, making a 64-character result.
                    val hex = Integer.toHexString(0xFF and messageDigest[i].toInt())
                    if (hex.length < 2) hexString.append("0")
                    hexString.append(hex)
                }
                hexString.toString()
            } catch (e: NoSuchAlgorithmException) {
                if (SdkUiHelper.debugLogging) {
                    Timber.e("Exception caught in getSHA256 %s", e.message)
                }
                ""
            }
        }



        fun prettyPrintJson(uglyJson: String?): String {
            val parser = JsonParser()
            // The input must be a JSON object: an array or primitive makes asJsonObject throw
            // IllegalStateException, and malformed text makes parse throw.
            val json = parser.parse(uglyJson).asJsonObject
            val gson = GsonBuilder().setPrettyPrinting().create()
            return gson.toJson(json)
        }

        /**
         * Does nothing unless debug logging is on; otherwise the body passes through Gson, then
         * prettyPrintJson, then writeToFile.
         */
        fun logPayload(mContext: Context, body: InsightAnalyticsPushClientBody?) {
            if (SdkUiHelper.debugLogging) writeToFile(
                prettyPrintJson(Gson().toJson(body)),
                mContext
            )
        }

        fun writeToFile(data: String?, context: Context) {
            try {
                // MODE_PRIVATE replaces the file's content, so fullPayload.txt only ever holds the
                // latest data; use closes the writer even if the write fails.
                val outputStreamWriter =
                    OutputStreamWriter(context.openFileOutput("fullPayload.txt", Context.MODE_PRIVATE))
                outputStreamWriter.use { it.write(data) }
            } catch (e: IOException) {
                Log.e("Exception", "File write failed: $e")
            }
        }

        @SuppressLint("HardwareIds")
        fun getAndroidId(context: Context): String {
            // Every device detected as an emulator reports the same string "emulator", so ids from
            // such devices cannot be told apart.
            return if (isEmulator()) "emulator" else
                Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        }

        private fun isEmulator(): Boolean {
            // && binds tighter than ||, so the brand and device checks must both match, while any
            // single other check is enough to return true.
            return BRAND.startsWith("generic") && DEVICE.startsWith("generic")
                    || FINGERPRINT.startsWith("generic")
                    || FINGERPRINT.startsWith("unknown")
                    || HARDWARE.contains("goldfish")
                    || HARDWARE.contains("ranchu")
                    || MODEL.contains("google_sdk")
                    || MODEL.contains("Emulator")
                    || MODEL.contains("Android SDK built for x86")
                    || MANUFACTURER.contains("Genymotion")
                    || PRODUCT.contains("sdk_google")
                    || PRODUCT.contains("google_sdk")
                    || PRODUCT.contains("sdk")
                    || PRODUCT.contains("sdk_x86")
                    || PRODUCT.contains("vbox86p")
                    || PRODUCT.contains("emulator")
                    || PRODUCT.contains("simulator")
        }

    }
}
