/*
 * Drives the reward ad activity with fake time on the main looper and checks what its views show,
 * when it lets the viewer leave and what it reports. Each test starts the activity from an ad JSON
 * and the device key dev-1. It then advances the clock in whole seconds to follow the count toward
 * the 15-second minimum and the 90-second cap.
 */
package com.renvevia.app.reward

import android.app.Activity
import android.content.Intent
import android.media.MediaPlayer
import android.os.Looper
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.VideoView
import com.renvevia.app.R
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.time.Duration
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RewardAdActivityTest {
  private lateinit var a: Activity

  private fun start(ad: String) {
    val intent = Intent(RuntimeEnvironment.getApplication(), RewardAdActivity::class.java)
      .putExtra(RewardAdActivity.EXTRA_AD_JSON, ad).putExtra(RewardAdActivity.EXTRA_DEVICE_KEY, "dev-1")
    // setup() carries the activity through its lifecycle to the resumed state, so its views are
    // laid out when start returns.
    a = Robolectric.buildActivity(RewardAdActivity::class.java, intent).setup().get()
  }

  private fun watch(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

  private fun view(id: Int) = a.findViewById<View>(id)

  private fun text(id: Int) = a.findViewById<TextView>(id).text.toString()

  @Test fun bannerCountsToTheMinimumThenContinueRewardsAndReports() {
    val posts = LinkedBlockingQueue<String>()
    // Port 0 lets the system pick a free port, and the complete_url below is built from the port
    // it chose.
    val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    // Records each request body sent to /done and answers 200 with no response body, which is what
    // -1 means.
    server.createContext("/done") { posts.add(it.requestBody.readBytes().decodeToString()); it.sendResponseHeaders(200, -1); it.close() }
    server.start()
    start("""{"ad":{"id":7,"title":"Shop","click_url":"https://shop.example",
      "complete_url":"http://127.0.0.1:${server.address.port}/done"}}""")
    assertEquals(View.VISIBLE, view(R.id.rewardImage).visibility)
    assertEquals("Shop", text(R.id.rewardTitle))
    view(R.id.rewardLink).performClick()
    assertEquals("https://shop.example", shadowOf(a).nextStartedActivity.dataString)

    watch(14)
    // At 14 of 15 seconds the progress is 93, the whole part of 14/15 as a percentage. Continue
    // stays hidden before the minimum.
    assertEquals("14 از 15 ثانیه 93 ${View.GONE}", "${text(R.id.rewardHint)} ${a.findViewById<ProgressBar>(R.id.rewardProgress).progress} ${view(R.id.rewardContinue).visibility}")
    view(R.id.rewardClose).performClick()
    a.onBackPressed()
    // Neither the close button nor the back press finishes the activity before the minimum is
    // reached.
    assertEquals(false, a.isFinishing)

    watch(1)
    // The fifteenth second changes the hint and fills the progress bar.
    assertEquals("تماشای کافی انجام شد 100", "${text(R.id.rewardHint)} ${a.findViewById<ProgressBar>(R.id.rewardProgress).progress}")
    view(R.id.rewardContinue).performClick()
    assertEquals(Activity.RESULT_OK, shadowOf(a).resultCode)
    // Waits up to 10 seconds for the report, so the report does not have to arrive during the
    // click itself.
    val body = JSONObject(posts.poll(10, TimeUnit.SECONDS))
    server.stop(0)
    // The report carries the ad id, the device key from the intent and the seconds watched.
    assertEquals("7 dev-1 15", "${body["id"]} ${body["device"]} ${body["watched"]}")
  }

  @Test fun videoCountsOnceReadyAndFallsBackToBannerOnError() {
    start("""{"ad":{"id":7,"video":"https://ads.example/v.mp4"}}""")
    val video = a.findViewById<VideoView>(R.id.rewardVideo)
    assertEquals("${View.VISIBLE} ${View.GONE}", "${video.visibility} ${view(R.id.rewardImage).visibility}")
    // With no title in the JSON, the activity shows its own default title.
    assertEquals("برنامه نمونه", text(R.id.rewardTitle))
    watch(5)
    // Counting waits for the video to be prepared, so five idle seconds leave the count at 0.
    assertEquals("0 از 15 ثانیه", text(R.id.rewardHint))
    shadowOf(video).onPreparedListener.onPrepared(MediaPlayer())
    watch(2)
    assertEquals("2 از 15 ثانیه", text(R.id.rewardHint))

    // A playback error switches to the banner image, and the count goes on from 2 to 4 instead of
    // restarting.
    shadowOf(video).onErrorListener.onError(null, 0, 0)
    watch(2)
    assertEquals("${View.GONE} ${View.VISIBLE}", "${video.visibility} ${view(R.id.rewardImage).visibility}")
    assertEquals("4 از 15 ثانیه", text(R.id.rewardHint))
    view(R.id.rewardImage).performClick()
    // With no click_url in the JSON, the image opens a default address.
    assertEquals("https://reward.example", shadowOf(a).nextStartedActivity.dataString)
  }

  @Test fun capClosesUnrewardedWhenTheMinimumWasNotReached() {
    start("""{"ad":{"id":7,"video":"https://ads.example/v.mp4"}}""")
    // The video is never prepared, so the count never reaches the minimum. At 90 seconds the
    // activity finishes itself with RESULT_CANCELED.
    watch(89)
    assertEquals(false, a.isFinishing)
    watch(1)
    assertEquals(true, a.isFinishing)
    assertEquals(Activity.RESULT_CANCELED, shadowOf(a).resultCode)
  }
}
