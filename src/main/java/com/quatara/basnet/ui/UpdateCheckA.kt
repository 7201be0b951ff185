/*
 * Suspends while UpdateChecker.checkForUpdates runs with the given context.
 */
package com.quatara.basnet.ui

import android.content.Context
import com.quatara.basnet.platform.updater.UpdateChecker

suspend fun checkForUpdatesA(context: Context) {
     UpdateChecker.checkForUpdates(context)
}
