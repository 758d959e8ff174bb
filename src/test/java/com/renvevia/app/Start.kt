/*
 * Runs the app's pieces on a JVM under Robolectric, taking its inputs from system properties: the
 * path of an ad JSON file, a device key and a product id. It first drives the reward ad screen
 * through fifteen seconds of main-looper time, taps continue and prints what the screen shows. It
 * then builds the native module through the package, as the React Native host would, and prints
 * what each module method resolves.
 */
package com.renvevia.app

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.widget.ProgressBar
import android.widget.TextView
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.renvevia.app.renvevia.RenveviaModule
import com.renvevia.app.renvevia.RenveviaPackage
import com.renvevia.app.reward.RewardAdActivity
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The start, not a test: plays the Android and React Native hosts, as the README shows.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
  @Test fun run() {
    val app = RuntimeEnvironment.getApplication()
    // The ad property must name a readable file, because its text becomes the ad JSON extra.
    val intent = Intent(app, RewardAdActivity::class.java)
      .putExtra(RewardAdActivity.EXTRA_AD_JSON, File(System.getProperty("ad")).readText())
      .putExtra(RewardAdActivity.EXTRA_DEVICE_KEY, System.getProperty("device"))
    val a = Robolectric.buildActivity(RewardAdActivity::class.java, intent).setup().get()
    // Advances the main looper clock by the 15 seconds that the activity test expects as the
    // minimum, so that a banner ad can be rewarded by the click below.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15))
    a.findViewById<TextView>(R.id.rewardContinue).performClick()
    println("title: ${a.findViewById<TextView>(R.id.rewardTitle).text}, hint: ${a.findViewById<TextView>(R.id.rewardHint).text}, " +
      "progress: ${a.findViewById<ProgressBar>(R.id.rewardProgress).progress}, result ok: ${shadowOf(a).resultCode == Activity.RESULT_OK}")

    // Going through the package rather than the constructor follows the path the host takes to get
    // the module.
    val module = RenveviaPackage().createNativeModules(ReactApplicationContext(app)).single() as RenveviaModule
    val product = System.getProperty("product")
    // Every module call resolves through one of these, so each result is printed under the name of
    // the method that produced it.
    fun printed(name: String) = object : Promise { override fun resolve(value: Any?) = println("$name: $value") }
    module.connectStore(printed("connectStore"))
    module.isOwned(product, printed("isOwned"))
    module.buy(product, printed("buy"))
    module.listDownloads(printed("listDownloads"))
    // The cache is trimmed to 1 MiB, 1_048_576 bytes, and the printed value is the number of bytes
    // freed.
    module.trimCache(1_048_576.0, printed("trimCache"))
  }
}
