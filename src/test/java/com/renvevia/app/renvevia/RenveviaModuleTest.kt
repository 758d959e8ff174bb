package com.renvevia.app.renvevia

import android.os.Environment
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class RenveviaModuleTest {
  private val context = ReactApplicationContext(RuntimeEnvironment.getApplication())
  private val module = RenveviaPackage().createNativeModules(context).single() as RenveviaModule

  /**
   * Returns null if the method never resolves. The module methods resolve before returning, so got
   * is already set when it is read.
   */
  private fun call(method: (Promise) -> Unit): Any? {
    var got: Any? = null
    method(object : Promise { override fun resolve(value: Any?) { got = value } })
    return got
  }

  /**
   * Every file is 100 bytes, so the sizes are known and only the modification times order the
   * files.
   */
  private fun file(dir: File, name: String, modified: Long) =
    File(dir, name).apply { writeBytes(ByteArray(100)); setLastModified(modified) }.path

  @Test fun storeAnswersUnpaid() {
    assertEquals(true, call(module::connectStore))
    assertEquals(false, call { module.isOwned("premium", it) })
    // A failed purchase resolves a map holding ok set to false and the store's message, not an
    // error.
    assertEquals(mapOf("ok" to false, "message" to "premium can't be bought without the store app"), call { module.buy("premium", it) })
  }

  @Test fun listsDownloadsNewestFirst() {
    // With no downloads yet, the result is an empty list, not null.
    assertEquals(listOf<Any>(), call(module::listDownloads))
    val dir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
    val files = listOf(file(dir, "a", 1_000_000), file(dir, "b", 3_000_000), file(dir, "c", 2_000_000))
    // b, c and a carry times 3, 2 and 1 million, so the expected order is newest first.
    assertEquals(listOf(files[1], files[2], files[0]), call(module::listDownloads))
  }

  @Test fun trimsCacheOldestFirstDownToTheSize() {
    // An empty cache frees nothing, even when the limit is zero.
    assertEquals(0.0, call { module.trimCache(0.0, it) })
    listOf("old" to 1_000_000L, "new" to 3_000_000L, "mid" to 2_000_000L).forEach { file(context.cacheDir, it.first, it.second) }
    // The total is 300 against a limit of 150. old is deleted, leaving 200, which is still over
    // the limit; mid is deleted, leaving 100, which stops the loop. The call therefore frees 200.
    assertEquals(200.0, call { module.trimCache(150.0, it) })
    assertEquals(listOf("new"), context.cacheDir.list()!!.toList())
  }
}
