package com.alvavex.fulfillmentkit.util

import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.net.wifi.WifiManager
import android.os.Build
import android.provider.Settings.Secure
import android.telephony.TelephonyManager
import android.util.Base64
import android.util.Log
import androidx.core.content.ContextCompat
import okhttp3.Cache
import java.io.IOException
import java.util.Locale
import java.util.UUID

/**
 * Fulfillment kit utilities.
 */
object FulfillmentKitUtil {

  /**
   * App markets supported by the fulfillment kit
   */
  @Retention(AnnotationRetention.SOURCE)
  annotation class Market

  /**
   * Google Play store app market name
   */
  const val MARKET_GOOGLE_PLAY = "GooglePlay"

  /**
   * Amazon app market name
   */
  const val MARKET_AMAZON = "Amazon"

  /**
   * Generic app market name
   */
  const val MARKET_GENERIC = "Android"

  /**
   * Generates an URL for an issue cover image.
   *
   * @param imageUrlTemplate An image URL template.
   * @param id Id of the issue for which to generate the cover image URL.
   * @param small Whether to generate a small or big image URL.
   * @return Issue cover image URL.
   */
  fun generateCoverImageUrl(imageUrlTemplate: String, id: Long, small: Boolean): String {
    // Only the width is filled in. For example, "c/<id>/<width>x<height>" with id 7 and small true
    // gives "c/7/344x".
    val width = if (small) "344" else "600"
    val height = ""

    // <height> is replaced with an empty string.
    return imageUrlTemplate
      .replace("<id>", java.lang.Long.toString(id))
      .replace("<width>", width)
      .replace("<height>", height)
  }

  /**
   * Gets comma separated list of elements in the collection.
   *
   * @param iterable A iterable collection.
   * @return String of content of elements, separated by comma (',').
   */
  fun getCommaSeparatedList(iterable: Iterable<Any?>): String {
    // An empty collection gives an empty string rather than a lone separator.
    return if (!iterable.iterator().hasNext()) {
      ""
    } else {
      val sb = StringBuilder()

      for (item in iterable) {
        // Each item is written with toString, so a null item appears as "null". For example, [1,
        // null, 3] gives "1,null,3".
        sb.append(item).append(',')
      }

      // Drops the trailing comma left by the loop. The list is known to be non-empty at this
      // point.
      sb.deleteCharAt(sb.length - 1).toString()
    }
  }

  /**
   * Gets comma separated list of elements in the array.
   *
   * @param arr An array of elements.
   * @return String of content of elements, separated by comma (',').
   */
  fun getCommaSeparatedList(arr: Array<Any?>): String {
    // An empty array gives an empty string. Otherwise it is joined the same way as the Iterable
    // overload.
    return if (arr.isEmpty()) {
      ""
    } else {
      val sb = StringBuilder()

      for (item in arr) {
        sb.append(item).append(',')
      }

      sb.deleteCharAt(sb.length - 1).toString()
    }
  }

  /**
   * Gets the application user identification.
   *
   * @param context The context of the application.
   * @return The device ID.
   */
  @Throws(IllegalStateException::class)
  fun getDeviceId(context: Context): String {
    val telephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
    val wifiManager = context.getSystemService(Context.WIFI_SERVICE) as WifiManager
    @SuppressLint("HardwareIds") var deviceId: String? = null

    // The telephony ID is read only while READ_PHONE_STATE is granted. Otherwise it falls through
    // to ANDROID_ID.
    if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.READ_PHONE_STATE)
        == PackageManager.PERMISSION_GRANTED) {
      deviceId = try {
        telephonyManager.deviceId
      } catch (e: SecurityException) {
        null
      }
    }

    if (deviceId.isNullOrEmpty()) {
      deviceId = Secure.getString(context.contentResolver, Secure.ANDROID_ID)
    }

    val wifiInfo = wifiManager.connectionInfo
    val macAddress = wifiInfo.macAddress

    // This is used only when both earlier sources gave null. Base64.DEFAULT also appends a line
    // break to the encoded text.
    if (deviceId == null && macAddress != null) {
      // Fallback to the MAC address when no other ID is available.
      deviceId = Base64.encode(macAddress.toByteArray(), Base64.DEFAULT).toString(Charsets.UTF_8)
    }

    if (deviceId != null && deviceId.isNotEmpty()) {
      // Name-based UUID, so the same raw ID always maps to the same UUID string.
      return UUID.nameUUIDFromBytes(deviceId.toByteArray()).toString()
    } else {
      throw IllegalStateException("Unable to get device id")
    }
  }

  /**
   * Removes cached data related to regular expression
   *
   * @param cache HTTP cache associated with OkHttpClient
   * @param regularExpression Regular expression
   */
  fun removeDataFromHttpCache(cache: Cache, regularExpression: String) {
    try {
      // Calling remove on this iterator evicts the matching entry from the cache itself.
      val iterator = cache.urls()
      while (iterator.hasNext()) {
        val nextUrl = iterator.next()
        val regularExpressions = Regex(regularExpression)
        // Uses matches, so the pattern has to cover the whole URL, not just part of it.
        if (regularExpressions.matches(nextUrl)) {
          iterator.remove()
        }
      }
    } catch (e: IOException) {
      // An I/O failure is logged and the method returns, leaving the rest of the cache untouched.
      Log.e("", "Unable to remove data from cache", e)
    }
  }

  /**
   * Generates user agent string which will be used when making request.
   */
  fun getUserAgent(context: Context, brandId: String, apiKey: String, versionName: String, versionCode: Int, deviceId: String, market: String): String {
    val ret = StringBuilder()

    val locale = Locale.getDefault().toString()
    val displayMetrics = context.resources.displayMetrics
    val resolution = "${displayMetrics.widthPixels}x${displayMetrics.heightPixels} ${displayMetrics.xdpi.toInt()}ppi"

    // Example output: "Brand 1.2 (GooglePlay 1080x1920 420ppi; Android 10; en_US; Brand; 12; id;
    // key)".
    ret.append(brandId).append(" ").append(versionName).append(" (").append(market)
      .append(" ").append(resolution).append("; ").append(MARKET_GENERIC)
      .append(" ")
      .append(Build.VERSION.RELEASE).append("; ").append(locale).append("; ")
      .append(brandId).append("; ").append(versionCode).append("; ").append(deviceId).append("; ")
      .append(apiKey).append(")")

    return ret.toString()
  }
}
