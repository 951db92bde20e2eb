package com.miraro.dimensional.helpers

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings

/** Opens the app's "open by default" settings, or its details screen before API 31. */
fun goToAppLinksSettingsHandler(activity: Activity) {
    val action = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        Settings.ACTION_APP_OPEN_BY_DEFAULT_SETTINGS
    } else {
        Settings.ACTION_APPLICATION_DETAILS_SETTINGS
    }
    activity.startActivity(Intent(action, Uri.parse("package:${activity.packageName}")))
}
