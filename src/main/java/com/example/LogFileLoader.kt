package com.example

import androidx.compose.runtime.MutableState

/**
 * Loads log file content and checks permissions when activity starts.
 * 
 * @param logFileContentState State to store log file content
 */
fun MainActivity.loadLogFileAndCheckPermissions(
    logFileContentState: MutableState<String>
) {
    // Log content is read first, then the permission check runs on every call.
    logFileContentState.value = AprsManager.getLogFileContent()
    // App startup: check and request permissions
    checkAndRequestPermissions()
}
