/*
 * Exposes native Android features to the page shown in a WebView: each @JavascriptInterface method
 * can be called from JavaScript and either acts directly (toasts, vibration, clipboard, share
 * sheet, settings screens) or forwards to MainActivity when the host activity is one. Replies go
 * back to the page as window.postMessage strings run through mainWebView.post, which moves the
 * script onto the WebView's thread instead of the background bridge thread that calls these
 * methods. Shared state is read from MainActivity's companion fields (mp, currentUser, referrer
 * values, app-link status), plus the token and isNotificationGranted captured at construction. The
 * page is expected to call onUserReady before it relies on receiving the token or the permission
 * flag.
 */
package com.miraro.dimensional

import android.app.PendingIntent
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.provider.Settings
import android.util.Base64
import android.util.Log
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.core.content.FileProvider
import com.miraro.dimensional.helpers.goToAppLinksSettingsHandler
import com.miraro.dimensional.helpers.isValidImage
import com.miraro.dimensional.helpers.requestReview
import java.io.File
import org.json.JSONObject

/**
 * Holds the activity and WebView the bridge talks to; token may be null, and string templating
 * then sends the text 'null' inside the quotes of the posted message.
 */
class WebAppInterface(
    private val activity: ComponentActivity,
    private val mainWebView: WebView,
    private val token: String?,
    private var isNotificationGranted: Boolean
) {
    @JavascriptInterface
    fun showNotification(message: String) {
        // Bridge methods run off the main thread, so the toast is pushed onto the UI thread.
        activity.runOnUiThread {
            Toast.makeText(activity, message, Toast.LENGTH_SHORT).show()
        }
        // Each notification call also re-sends the token to the page, not only onUserReady.
        mainWebView.post {
            mainWebView.evaluateJavascript(
                "window.postMessage(JSON.stringify({fcmToken: '$token'}), 'https://www.webapp.example')",
                null
            )
        }
    }

    @JavascriptInterface
    fun onUserReady() {
        //post fcm token once the web app reports it is ready
        mainWebView.post {
            mainWebView.evaluateJavascript(
                "window.postMessage(JSON.stringify({fcmToken: '$token'}), 'https://www.webapp.example')",
                null
            )
        }
        //post isNotificationGranted once the web app reports it is ready
        mainWebView.post {
            // The Boolean is templated inside quotes, so the page receives the string 'true' or
            // 'false', not a JSON boolean; the value is the one captured at construction.
            mainWebView.evaluateJavascript(
                "window.postMessage(JSON.stringify({isNotificationGranted: '$isNotificationGranted'}), 'https://www.webapp.example')",
                null
            )
        }
        // Only MainActivity sends the token onward and sets appReady; any other host activity just
        // gets the two posted messages.
        if (activity is MainActivity) {
            activity.sendFcmToken()
            activity.appReady = true // Set appReady to true when user is ready
        }
    }

    @JavascriptInterface
    fun onSystemShare(shareString: String, isUrl: Boolean, source: String?, typeMP: String?) {
        val sendIntent = Intent().apply {
            action = Intent.ACTION_SEND
            // isUrl picks text/uri-list so receivers treat shareString as a link rather than plain
            // text.
            type = if (isUrl) "text/uri-list" else "text/plain"
            putExtra(Intent.EXTRA_TEXT, shareString)
        }

        // Create intent for tracking
        val trackingIntent = Intent(activity, ShareIntentReceiver::class.java).apply {
            putExtra("source", source)
            putExtra("type", typeMP)
        }

        // Request code 100 is fixed and FLAG_UPDATE_CURRENT is set, so each share replaces the
        // extras of the previous pending broadcast; ShareIntentReceiver sees the source and type
        // of the latest call.
        val pendingIntent =
            PendingIntent.getBroadcast(
                activity,
                100,
                trackingIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
            )
        // The chooser fires this intent sender after the user picks a target, which is how the
        // tracking broadcast is sent; a null title leaves the system default.
        val shareIntent =
            Intent.createChooser(sendIntent, null, pendingIntent.intentSender)
        activity.startActivity(shareIntent)
    }

    @JavascriptInterface
    fun onGoToNotificationSettings() {
        val intent = Intent().apply {
            action = Settings.ACTION_APP_NOTIFICATION_SETTINGS

            // EXTRA_APP_PACKAGE names the app whose notification settings page opens, here this
            // app.
            putExtra(Settings.EXTRA_APP_PACKAGE, activity.packageName)
        }
        activity.startActivity(intent)
    }

    @JavascriptInterface
    fun onHaptic() {
        // From Android 12 (S) the Vibrator is looked up by class, earlier builds use the
        // VIBRATOR_SERVICE name; both branches play the predefined click effect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val vibrator = activity.getSystemService(Vibrator::class.java)
            vibrator.vibrate(VibrationEffect.createPredefined(VibrationEffect.EFFECT_CLICK))
        } else {
            @Suppress("DEPRECATION")
            val vibrator = activity.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
            vibrator.vibrate(VibrationEffect.createPredefined(VibrationEffect.EFFECT_CLICK))
        }
    }

    @JavascriptInterface
    fun setPeople(propsJson: String?, id: String?) {
        // Identity step: when the analytics client has no distinct id, or its id is the literal
        // string 'undefined', and a user is signed in, the client is identified with that user's
        // uid first.
        val mixpanelDistinctId = MainActivity.mp?.distinctId
        val firebaseUid = MainActivity.currentUser?.uid

        if (mixpanelDistinctId == null) {

            if (firebaseUid != null) {

                MainActivity.mp?.identify(firebaseUid)
            }
        } else {
            if(mixpanelDistinctId == "undefined"){

                if (firebaseUid != null) {

                    MainActivity.mp?.identify(firebaseUid)
                }
            }

        }

        // Null or blank props skip the whole update. Otherwise id is passed to identify before the
        // properties are set, so the page's id follows the uid chosen above, and flush sends the
        // queued data.
        if (propsJson != null && propsJson.isNotBlank()) {
            try {
                val jsonObject = JSONObject(propsJson) // Convert string to JSON object
                MainActivity.mp?.identify(id)
                MainActivity.mp?.people?.set(jsonObject)
                MainActivity.mp?.flush()
            } catch (e: org.json.JSONException) {
                // JSONObject throws before identify runs, so malformed props leave the identity
                // unchanged and nothing is set or flushed.
                Log.e("TRACKING", "Error parsing props JSON: ${e}")
            }
        } else {

            Log.d("TRACKING", "Props JSON is null or empty")
        }
    }

    @JavascriptInterface
    fun deletePeople() {
        // Does nothing while mp is null; otherwise the people profile of the current identity is
        // deleted.
        MainActivity.mp?.people?.deleteUser()
    }

    @JavascriptInterface
    fun trackEvent(name: String, propsJson: String?) {
        val mixpanelDistinctId = MainActivity.mp?.distinctId
        val firebaseUid = MainActivity.currentUser?.uid

        val mp = MainActivity.mp

        // Unlike setPeople, the identity step runs only inside this branch, so an event with null
        // or blank props is neither identified nor tracked.
        if (propsJson != null && propsJson.isNotBlank()){

            try {

                if (mixpanelDistinctId == null) {

                    if (firebaseUid != null) {

                        MainActivity.mp?.identify(firebaseUid)
                    }
                } else {
                    if(mixpanelDistinctId == "undefined"){

                        if (firebaseUid != null) {

                            MainActivity.mp?.identify(firebaseUid)
                        }
                    }

                }

                    // A parse failure here skips track and flush, though the identity step above
                    // has already run.
                    val jsonObject = JSONObject(propsJson) // Convert string to JSON object

                    mp?.track(name, jsonObject)
                    mp?.flush()

            } catch (e: org.json.JSONException) {

                Log.e("TRACKING", "Error parsing props JSON: ${e}")
            }
        } else {

            Log.d("TRACKING", "Props JSON is null or empty")
        }
    }


    /**
     * WebView data is reset before the rest of the app data; both calls are skipped when the host
     * is not MainActivity.
     */
    @JavascriptInterface
    fun clearData() {
        (activity as? MainActivity)?.resetAllWebViewData()
        (activity as? MainActivity)?.resetAllData()
    }

    @JavascriptInterface
    fun goToAppLinksSettings() {
        goToAppLinksSettingsHandler(activity)
    }

    @JavascriptInterface
    fun getAppLinkStatus() {
        // Nothing is posted while the status is still null, so the page has to call again later to
        // learn it; the value goes out as a quoted string.
        val isVerified = MainActivity.isAppLinksVerified
        if(MainActivity.isAppLinksVerified != null){
            mainWebView.post {
                mainWebView.evaluateJavascript(
                    "window.postMessage(JSON.stringify({isAppLinksVerified: '$isVerified'}), 'https://www.webapp.example')",
                    null
                )
            }
        }
    }

    @JavascriptInterface
    fun triggerInAppReview() {
        // Forwards MainActivity's shared review manager whatever the host activity's type is.
        requestReview(MainActivity.reviewManager, activity)
    }

    @JavascriptInterface
    fun triggerGoogleLogin() {
        // Call the method in MainActivity
        (activity as? MainActivity)?.triggerGoogleLogin()
    }

    @JavascriptInterface
    fun triggerAppleLogin() {
        (activity as? MainActivity)?.triggerAppleSignIn()
    }

    /**
     * Each share method passes the page's image URI string through unchanged and does nothing
     * unless the host is MainActivity.
     */
    @JavascriptInterface
    fun shareDailyStory(imageUri: String) {
        (activity as? MainActivity)?.shareSinglePhotoToInstagram(imageUri)
    }

    @JavascriptInterface
    fun shareToSnapChat(imageUri: String) {
        (activity as? MainActivity)?.shareSinglePhotoToSnapChat(imageUri)
    }

    @JavascriptInterface
    fun shareToInstagramQuiz(imageUri: String) {
        (activity as? MainActivity)?.shareSinglePhotoToInstagramNoFeedback(imageUri)
    }

    @JavascriptInterface
    fun checkForPeerAssessment() {
        // The link stays stored until clearPeerAssessmentLink runs, so every check before that
        // re-sends it.
        if(MainActivity.peerAssessmentLink != null){
            mainWebView.post {
                mainWebView.evaluateJavascript(
                    "window.postMessage(JSON.stringify({peerAssessmentLinkId: '${MainActivity.peerAssessmentLink}', }), 'https://www.webapp.example')",
                    null
                )
            }
        }
    }

    @JavascriptInterface
    fun checkForRecommenderUid() {
        // Same pattern for the referring user's uid, which no method in this class clears.
        if(MainActivity.referrerUid != null){
            mainWebView.post {
                mainWebView.evaluateJavascript(
                    "window.postMessage(JSON.stringify({recommenderUid: '${MainActivity.referrerUid}', }), 'https://www.webapp.example')",
                    null
                )
            }
        }
    }

    @JavascriptInterface
    fun checkForReferrerType() {
        // Same pattern for referrer_type, again only when it is non-null.
        if(MainActivity.referrer_type != null){
            mainWebView.post {
                mainWebView.evaluateJavascript(
                    "window.postMessage(JSON.stringify({referrer_type: '${MainActivity.referrer_type}', }), 'https://www.webapp.example')",
                    null
                )
            }
        }
    }

    @JavascriptInterface
    fun clearPeerAssessmentLink() {
        MainActivity.peerAssessmentLink = null
    }

    @JavascriptInterface
    fun openInNewTab(url: String) {
        // Blank URLs are rejected before any intent is built; a URL with no handling app is caught
        // and only logged.
        if (url.isNotBlank()) {
            val intent = Intent(Intent.ACTION_VIEW).apply {
                data = Uri.parse(url)
                // Start the handling app in a new task
                flags = Intent.FLAG_ACTIVITY_NEW_TASK
            }

            try {
                activity.startActivity(intent)
            } catch (e: android.content.ActivityNotFoundException) {
                Log.e("OpenInNewTab", "No application can handle this request. Please install a web browser.")
            }
        } else {
            Log.e("OpenInNewTab", "Invalid URL: $url")
        }
    }

    @JavascriptInterface
    fun copyToClipboard(text: String) {
        // Replaces the primary clip with a plain-text clip labelled 'Copied Text', then confirms
        // with a toast.
        val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val clip = ClipData.newPlainText("Copied Text", text)
        clipboard.setPrimaryClip(clip)
        Toast.makeText(activity, "Text copied to clipboard", Toast.LENGTH_SHORT).show()
    }

    @JavascriptInterface
    fun fetchContactList() {
        Log.d("INFO", "Requested Contact list")
        // Only asks for the contacts permission through contactUtil; this method returns nothing
        // to the page.
        if (activity is MainActivity) {
            activity.contactUtil.requestContactPermission()
        }
    }

    @JavascriptInterface
    fun selectImage(base64Image: String) {
        try {
            // Remove the data:image/jpeg;base64, prefix if present
            val base64Data = base64Image.substringAfter("base64,", base64Image)
            // substringAfter returns the whole input when 'base64,' is absent, so raw base64 works
            // too: 'data:image/png;base64,abc' yields 'abc'. Invalid base64 throws
            // IllegalArgumentException, which the catch logs.
            val decodedBytes = Base64.decode(base64Data, Base64.DEFAULT)

            // Create file in cache directory
            val imageFile = File(activity.cacheDir, "croppedImage.jpg")

            // Write the decoded bytes to the file
            imageFile.writeBytes(decodedBytes)

            // The same cache file is overwritten on every call; a file that fails isValidImage
            // ends the method without opening the cropper.
            if (!isValidImage(imageFile)) {
                Log.e("CropperActivity", "Invalid image format")
                return
            }

            Log.d("selectImage", "File successfully created: ${imageFile.absolutePath}")

            // getUriForFile throws IllegalArgumentException when no provider with this authority
            // covers the file, which also ends in the catch.
            val imageUri = FileProvider.getUriForFile(
                activity,
                activity.packageName + ".fileprovider",
                imageFile
            )
            Log.d("imageUri: ", "$imageUri")
            if (activity is MainActivity) {
                // Read permission on the content URI is granted to this app's own package before
                // the URI goes to the cropper.
                activity.grantUriPermission(
                    activity.packageName,
                    imageUri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION
                )
                activity.openCropper(imageUri)
            }
        } catch (e: Exception) {
            Log.e("selectImage", "Error handling image: ${e.message}", e)
        }
    }


    @JavascriptInterface
    fun onSystemShareImage(imageUri: String){
        (activity as? MainActivity)?.onSystemShareToAnyApp(imageUri)
    }

    /**
     * This token parameter shadows the constructor's token, so the page's ID token is what is
     * forwarded.
     */
    @JavascriptInterface
    fun sendIdToken(token: String) {
        (activity as? MainActivity)?.authenticateUserFromWebView(token)
    }

    @JavascriptInterface
    fun logIntoRevenueCat(uid: String) {
        (activity as? MainActivity)?.loginRevenueCat(uid)
    }


    @JavascriptInterface
    fun getPremiumPrice() {

        (activity as? MainActivity)?.fetchPriceForPremium()

    }

    /**
     * Like the buy methods below, the price is requested first and the purchase started second,
     * both within the same bridge call.
     */
    @JavascriptInterface
    fun initiatePurchase() {
        (activity as? MainActivity)?.fetchPriceForPremium()
        (activity as? MainActivity)?.purchasePremium()
    }

    @JavascriptInterface
    fun getConsumableSmallPrice() {
        (activity as? MainActivity)?.fetchPriceForConsumableSmall()
    }

    @JavascriptInterface
    fun getConsumableMediumPrice() {
        (activity as? MainActivity)?.fetchPriceForConsumableMedium()
    }

    /**
     * Same fetch-then-purchase order for the small consumable.
     */
    @JavascriptInterface
    fun buySmallConsumable() {
        (activity as? MainActivity)?.fetchPriceForConsumableSmall()
        (activity as? MainActivity)?.purchaseConsumableSmall()
    }

    /**
     * Same fetch-then-purchase order for the medium consumable.
     */
    @JavascriptInterface
    fun buyMediumConsumable() {
        (activity as? MainActivity)?.fetchPriceForConsumableMedium()
        (activity as? MainActivity)?.purchaseConsumableMedium()
    }
}
