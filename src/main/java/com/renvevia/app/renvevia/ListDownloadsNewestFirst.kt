/*
 * Sorts files by last-modified time so the most recently changed comes first.
 */
package com.renvevia.app.renvevia

import java.io.File
import java.util.Comparator

internal class ListDownloadsNewestFirst : Comparator<File> {
  override fun compare(a: File, b: File): Int = b.lastModified().compareTo(a.lastModified())
}
