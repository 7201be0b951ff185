package com.quatara.basnet.platform.updater

/**
 * Outcome of an update check. A non-empty [error] means the check failed; otherwise [isAvailable]
 * says whether [latestVersion] is newer than [currentVersion].
 */
data class AppUpdateInfo(
    val isAvailable: Boolean = false,
    val currentVersion: String = "",
    val latestVersion: String = "",
    val notes: String = "",
    val downloadUrl: String = "",
    val error: String = "",
)
