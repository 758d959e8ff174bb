/*
 * Resolves a React Native promise with the owned flag and never rejects it.
 */
package com.renvevia.app.renvevia

import com.facebook.react.bridge.Promise

internal class StoreOwnedCallback(private val promise: Promise) : Function1<Boolean, Unit> {
  override fun invoke(owned: Boolean) { promise.resolve(owned) }
}
