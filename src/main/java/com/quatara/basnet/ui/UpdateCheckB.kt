/*
 * Same delegation as checkForUpdatesA, suspending on UpdateChecker.checkForUpdates.
 */
package com.quatara.basnet.ui

import android.content.Context
import com.quatara.basnet.platform.updater.UpdateChecker

suspend fun checkForUpdatesB(context: Context) {
     UpdateChecker.checkForUpdates(context)
}
