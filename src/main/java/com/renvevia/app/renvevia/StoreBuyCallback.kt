/*
 * Turns a two-argument purchase callback into a React Native promise result. It always resolves,
 * even on failure, with a map holding ok and message.
 */
package com.renvevia.app.renvevia

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise

internal class StoreBuyCallback(private val promise: Promise) : Function2<Boolean, String, Unit> {
  override fun invoke(success: Boolean, msg: String) {
    val res = Arguments.createMap()
    res.putBoolean("ok", success)
    res.putString("message", msg)
    promise.resolve(res)
  }
}
