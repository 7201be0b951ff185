package com.quatara.basnet.ui.screens

// Default content type for history list items: always null.
object SpeedHistoryNullType : (Any?) -> Nothing? {
  /**
   * The argument is ignored; the Nothing? return type allows only null.
   */
  override fun invoke(item: Any?) = null
}
