/*
 * Turns a per-item content type function into one that takes a list index.
 */
package com.quatara.basnet.ui.screens

class SpeedHistoryContentType(
  private val contentType: (Any?) -> Any?,
  private val items: List<Any?>
) : (Int) -> Any? {
  override fun invoke(index: Int) = contentType.invoke(items[index])
}
