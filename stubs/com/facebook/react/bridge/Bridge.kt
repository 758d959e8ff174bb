// Stand-in for the React Native bridge types that the app's native module uses (React Native's
// library needs native libraries that don't load on a plain JVM). Maps and arrays are plain
// collections, so what is written reads back.
package com.facebook.react.bridge

import android.content.Context
import android.content.ContextWrapper

/**
 * This stub has only resolve. React Native's Promise also has reject methods.
 */
interface Promise {
  fun resolve(value: Any?)
}

class WritableMap : HashMap<String, Any?>() {
  fun putBoolean(key: String, value: Boolean) { put(key, value) }
  fun putString(key: String, value: String?) { put(key, value) }
}

class WritableArray : ArrayList<Any?>() {
  fun pushString(value: String?) { add(value) }
}

object Arguments {
  fun createMap() = WritableMap()
  fun createArray() = WritableArray()
}

class ReactApplicationContext(base: Context) : ContextWrapper(base)

interface NativeModule {
  fun getName(): String
}

abstract class ReactContextBaseJavaModule(val reactApplicationContext: ReactApplicationContext) : NativeModule

annotation class ReactMethod
