// Stand-in for React Native's ReactContext and Arguments (react-android), which cannot be had here:
// the app's Context as the JS runtime sees it, and the maps handed to JS.
package com.facebook.react.bridge

import android.content.Context
import android.content.ContextWrapper

open class ReactContext(base: Context) : ContextWrapper(base)

object Arguments {
  @JvmStatic fun createMap(): MutableMap<String, Any?> = HashMap()
}
