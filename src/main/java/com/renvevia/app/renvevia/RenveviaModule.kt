/*
 * Exposes store billing and file housekeeping to React Native. The three store methods each hand
 * their promise to a callback object that is passed to the billing client. listDownloads and
 * trimCache work directly on the app's downloads and cache directories, and they resolve their
 * promise before returning.
 */
package com.renvevia.app.renvevia

import android.os.Environment
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import store.billing.StoreBillingClient

class RenveviaModule(context: ReactApplicationContext) : ReactContextBaseJavaModule(context) {
  private val store = StoreBillingClient()

  override fun getName() = "Renvevia"

  @ReactMethod
  fun connectStore(promise: Promise) = store.connect(StoreConnectCallback(promise))

  @ReactMethod
  fun isOwned(productId: String, promise: Promise) = store.isOwned(productId, StoreOwnedCallback(promise))

  @ReactMethod
  fun buy(productId: String, promise: Promise) = store.purchase(productId, StoreBuyCallback(promise))

  @ReactMethod
  fun listDownloads(promise: Promise) {
    val paths = Arguments.createArray()
    val dir = reactApplicationContext.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
    // If the downloads directory is missing or listing it fails, the array stays empty and the
    // promise still resolves. Subdirectories are skipped.
    dir?.listFiles { f -> f.isFile }?.sortedWith(ListDownloadsNewestFirst())?.forEach { paths.pushString(it.path) }
    promise.resolve(paths)
  }

  /**
   * Deletes the oldest cache files until at most maxBytes stay; resolves the bytes freed.
   */
  @ReactMethod
  fun trimCache(maxBytes: Double, promise: Promise) {
    val files = reactApplicationContext.cacheDir.listFiles { f -> f.isFile }.orEmpty().sortedWith(TrimCacheOldestFirst())
    var left = files.sumOf { it.length() }
    var freed = 0L
    for (f in files) {
      if (left <= maxBytes) break
      val size = f.length()
      // A file that fails to delete keeps its size in left, so the loop moves on to the next file.
      // For example, with three 100-byte files and maxBytes 150, two files are deleted and 200 is
      // resolved.
      if (f.delete()) { left -= size; freed += size }
    }
    promise.resolve(freed.toDouble())
  }
}
