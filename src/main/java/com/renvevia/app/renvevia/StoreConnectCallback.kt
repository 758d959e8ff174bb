/*
 * Resolves a React Native promise with the connected flag, resolving rather than rejecting when it
 * is false.
 */
package com.renvevia.app.renvevia

import com.facebook.react.bridge.Promise

internal class StoreConnectCallback(private val promise: Promise) : Function1<Boolean, Unit> {
  override fun invoke(connected: Boolean) {
    promise.resolve(connected)
  }
}
