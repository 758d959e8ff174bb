/*
 * Sorts files by last-modified time ascending, so the oldest come first.
 */
package com.renvevia.app.renvevia

import java.io.File
import java.util.Comparator

internal class TrimCacheOldestFirst : Comparator<File> {
  override fun compare(x: File, y: File): Int = x.lastModified().compareTo(y.lastModified())
}
