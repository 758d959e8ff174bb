/*
 * Shows one rewarded ad described by JSON in the intent. It plays the ad's video, or a bundled
 * image if there is no video or playback fails, while a one-second main-thread tick counts seconds
 * toward a minimum. Close, continue and back do nothing until that minimum is reached, and a
 * 90-second safety runnable ends the screen in any case. Every exit goes through finishWithReward,
 * which the closing flag limits to one run. It cancels both runnables, reports completion on a
 * background thread when rewarded, and sets the activity result.
 */
package com.renvevia.app.reward

import android.app.Activity
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.VideoView

import com.renvevia.app.R

import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL

import org.json.JSONObject

class RewardAdActivity : Activity() {

  companion object {
    const val EXTRA_AD_JSON = "ad_json"
    const val EXTRA_DEVICE_KEY = "device_key"
    private const val MIN_WATCH_DEFAULT = 15
    private const val SAFETY_MS = 90_000L
    private const val FALLBACK_LINK = "https://reward.example"

    /**
     * Posts a JSON body with id, device and watched, and reads the response only to complete the
     * exchange. Every failure is swallowed, including an error status that makes inputStream
     * throw. It blocks on network I/O, so callers must run it off the main thread.
     */
    private fun postComplete(id: Int, device: String, watched: Int, url: String) {
      var c: HttpURLConnection? = null
      try {
        c = URL(url).openConnection() as HttpURLConnection
        c.requestMethod = "POST"
        c.connectTimeout = 12_000
        c.readTimeout = 12_000
        c.doOutput = true
        c.setRequestProperty("Content-Type", "application/json; charset=UTF-8")
        val body = JSONObject().put("id", id).put("device", device).put("watched", watched).toString()
        OutputStreamWriter(c.outputStream, Charsets.UTF_8).use { it.write(body) }
        c.inputStream.use { BufferedReader(InputStreamReader(it)).readText() }
      } catch (_: Throwable) {} finally { c?.disconnect() }
    }
  }

  private lateinit var video: VideoView
  private lateinit var image: ImageView
  private lateinit var titleView: TextView
  private lateinit var closeBtn: ImageButton
  private lateinit var progress: ProgressBar
  private lateinit var hint: TextView
  private lateinit var continueBtn: Button
  private lateinit var linkBtn: Button

  /**
   * All runnables run on the main thread, so watched, closing and the views are only touched from
   * that one thread.
   */
  private val handler = Handler(Looper.getMainLooper())
  /**
   * Counts tick runs, not seconds of video actually shown, and only the tick increments it.
   */
  private var watched = 0
  /**
   * Stays at MIN_WATCH_DEFAULT because the ad JSON never changes it, so it is never zero in
   * updateUi.
   */
  private var minWatch = MIN_WATCH_DEFAULT
  private var tick: Runnable? = null
  private var safety: Runnable? = null
  private var closing = false

  private var adId = 0
  private var completeUrl: String = ""
  private var deviceKey: String = ""
  private var clickUrl: String = ""

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_reward_ad)

    video = findViewById(R.id.rewardVideo)
    image = findViewById(R.id.rewardImage)
    titleView = findViewById(R.id.rewardTitle)
    closeBtn = findViewById(R.id.rewardClose)
    progress = findViewById(R.id.rewardProgress)
    hint = findViewById(R.id.rewardHint)
    continueBtn = findViewById(R.id.rewardContinue)
    linkBtn = findViewById(R.id.rewardLink)

    // A missing extra becomes an empty device string that postComplete still sends.
    deviceKey = intent.getStringExtra(EXTRA_DEVICE_KEY) ?: ""

    val adJson = intent.getStringExtra(EXTRA_AD_JSON) ?: ""
    var videoUrl = ""
    // Any parse failure leaves adId at 0, which later disables the completion report.
    if (adJson.isNotBlank()) {
      try {
        val ad = JSONObject(adJson).optJSONObject("ad")
        // optInt gives 0 for a non-numeric id, which also disables reporting.
        if (ad != null && !ad.isNull("id")) {
          adId = ad.optInt("id", 0)
          titleView.text = ad.optString("title", "برنامه نمونه")
          videoUrl = ad.optString("video", "")
          try { completeUrl = ad.optString("complete_url", ""); clickUrl = ad.optString("click_url", ""); minWatch = MIN_WATCH_DEFAULT } catch (_: Throwable) {}
        }
      } catch (_: Throwable) {}
    }
    // Fills in the default title when there is no ad or its title is blank.
    if (titleView.text.isNullOrBlank()) titleView.text = "برنامه نمونه"
    if (clickUrl.isNotBlank()) showLinkButton(clickUrl)

    closeBtn.setOnClickListener { if (canClose()) finishWithReward(watched >= minWatch) }
    continueBtn.setOnClickListener { if (canClose()) finishWithReward(true) }

    // A blank video URL goes straight to the image fallback.
    if (videoUrl.isNotBlank()) startVideo(videoUrl) else startImageFallback()

    // If the video never prepares, the tick never starts and watched stays 0, so after 90 s the
    // result is cancelled.
    safety = Runnable { if (!closing) finishWithReward(watched >= minWatch) }
    handler.postDelayed(safety!!, SAFETY_MS)

    updateUi()
  }

  /**
   * Removing the old tick first matters because an error after prepare starts the fallback, which
   * calls startTick again. Without the removal, two counters would advance watched twice per
   * second.
   */
  private fun startTick() {
    tick?.let { handler.removeCallbacks(it) }
    val r = object : Runnable {
      override fun run() {
        if (closing) return
        watched += 1
        updateUi()
        // Reschedules itself each 1000 ms until closing. With minWatch 15, the fifteenth run makes
        // watched 15 and unlocks closing.
        handler.postDelayed(this, 1000)
      }
    }
    tick = r
    // The first run happens at once, so watched is already 1 right after start.
    handler.post(r)
  }

  private fun startVideo(url: String) {
    video.visibility = View.VISIBLE
    image.visibility = View.GONE
    video.setVideoPath(url)
    // Counting waits for preparation, and looping keeps the video playing past its end until the
    // user leaves.
    video.setOnPreparedListener { mp ->
      mp.isLooping = true
      video.start()
      startTick()
    }
    // Returning true marks the error as handled by switching to the image fallback.
    video.setOnErrorListener { _, _, _ ->
      video.visibility = View.GONE
      startImageFallback()
      true
    }
    // Tapping the video also opens the click link, which onCreate already showed.
    if (clickUrl.isNotBlank()) {
      showLinkButton(clickUrl)
      video.setOnClickListener { openLink(clickUrl) }
    }
  }

  private fun startImageFallback() {
    video.visibility = View.GONE
    image.visibility = View.VISIBLE
    // تصویر بنری پیش‌فرض داخل اپ
    try {
      assets.open("reward_default.png").use { s ->
        image.setImageBitmap(BitmapFactory.decodeStream(s))
      }
    } catch (_: Throwable) {
      // Used when the asset is missing or cannot be decoded.
      image.setBackgroundColor(0xFF1A1A2E.toInt())
    }
    // The fallback always shows a link button, using the fixed link when the ad has none.
    showLinkButton(if (clickUrl.isNotBlank()) clickUrl else FALLBACK_LINK)
    startTick()
  }

  /**
   * Each call replaces the listeners, so the most recent url wins.
   */
  private fun showLinkButton(url: String) {
    linkBtn.visibility = View.VISIBLE
    linkBtn.setOnClickListener { openLink(url) }
    image.setOnClickListener { openLink(url) }
  }

  private fun openLink(url: String) {
    // Errors are ignored, such as when no app handles the URL.
    try { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) } catch (_: Throwable) {}
  }

  private fun canClose() = watched >= minWatch

  private fun updateUi() {
    // For example, watched 6 and minWatch 15 give 40, while watched 20 gives 133, which is clamped
    // to 100.
    val pct = ((watched.toFloat() / minWatch.toFloat()) * 100f).toInt().coerceIn(0, 100)
    progress.progress = pct
    if (canClose()) {
      closeBtn.setColorFilter(Color.WHITE)
      hint.text = "تماشای کافی انجام شد"
      continueBtn.visibility = View.VISIBLE
    } else {
      // Dims the close icon while it is still locked.
      closeBtn.setColorFilter(0x66FFFFFF)
      hint.text = "$watched از $minWatch ثانیه"
      continueBtn.visibility = View.GONE
    }
  }

  /**
   * Back is ignored until the minimum is met, and after that it counts as rewarded.
   */
  override fun onBackPressed() { if (canClose()) finishWithReward(true) }

  private fun finishWithReward(rewarded: Boolean) {
    if (closing) return
    closing = true
    tick?.let { handler.removeCallbacks(it) }
    safety?.let { handler.removeCallbacks(it) }
    try { video.stopPlayback() } catch (_: Throwable) {}
    // Completion is reported only for a rewarded exit with a positive id and a URL. The thread is
    // not awaited, so finish proceeds immediately.
    if (rewarded && adId > 0 && completeUrl.isNotBlank()) {
      Thread { postComplete(adId, deviceKey, watched, completeUrl) }.start()
    }
    setResult(if (rewarded) Activity.RESULT_OK else Activity.RESULT_CANCELED)
    finish()
  }

  /**
   * Clears the runnables when the activity is destroyed without finishWithReward, so they do not
   * run against a destroyed activity.
   */
  override fun onDestroy() {
    tick?.let { handler.removeCallbacks(it) }
    safety?.let { handler.removeCallbacks(it) }
    super.onDestroy()
  }
}
