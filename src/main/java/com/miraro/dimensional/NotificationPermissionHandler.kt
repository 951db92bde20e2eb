package com.miraro.dimensional

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

/**
 * The launcher is registered at construction, so create this before the activity is started.
 */
class NotificationPermissionHandler(private val activity: ComponentActivity) {

  // A variable to track if the permission is granted.
  var isNotificationGranted = false

  // The ActivityResultLauncher is used to request a permission.
  private val requestPermissionLauncher = activity.registerForActivityResult(
    ActivityResultContracts.RequestPermission()
  ) { isGranted: Boolean ->
    isNotificationGranted = isGranted
  }

  fun checkAndRequestPermission() {
    // Check if the permission has already been granted.
    if (ContextCompat.checkSelfPermission(
        activity,
        Manifest.permission.POST_NOTIFICATIONS
      ) == PackageManager.PERMISSION_GRANTED
    ) {
      isNotificationGranted = true
    } else {
      // If the permission is not granted and the SDK version is 33 or higher,
      // request the permission.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        // The answer arrives asynchronously through the launcher callback. Until then
        // isNotificationGranted keeps its previous value.
        requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
      } else {
        // Below API 33 there is no such permission to ask; notifications are on unless the user
        // turned them off.
        isNotificationGranted = NotificationManagerCompat.from(activity).areNotificationsEnabled()
      }
    }
  }
}
