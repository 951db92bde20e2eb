/*
 * Hosts the web app in a WebView and carries out on the device what the page asks through its
 * JavaScript bridge: sign-in, contacts, image cropping and upload, sharing, purchases and
 * analytics. onCreate sets up the shared services in the companion object and registers every
 * activity-result launcher before the activity starts. It then loads the page and listens for
 * notification broadcasts. Results return to the page as JSON messages through postToPage.
 * Intents, at launch and later, pass through handleIntent, which stores deep-link values in the
 * companion object for later requests.
 */
package com.miraro.dimensional

import android.content.Intent
import android.content.IntentFilter
import android.content.pm.verify.domain.DomainVerificationManager
import android.content.pm.verify.domain.DomainVerificationUserState
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Base64
import android.util.Log
import android.webkit.WebView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import androidx.lifecycle.lifecycleScope
import com.google.android.play.core.review.ReviewManager
import com.google.android.play.core.review.ReviewManagerFactory
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.auth.ktx.auth
import com.google.firebase.ktx.Firebase
import com.miraro.dimensional.helpers.handleNotificationClick
import com.miraro.dimensional.helpers.isInstagramInstalled
import com.miraro.dimensional.helpers.isSnapChatInstalled
import com.miraro.dimensional.helpers.postMessageToPage
import com.miraro.dimensional.helpers.processAndUploadImage
import com.miraro.dimensional.helpers.resetWebViewData
import com.mixpanel.android.mpmetrics.MixpanelAPI
import com.revenuecat.purchases.PurchaseParams
import com.revenuecat.purchases.Purchases
import com.revenuecat.purchases.PurchasesConfiguration
import java.io.File
import kotlinx.coroutines.launch
import org.json.JSONObject

class MainActivity : AppCompatActivity() {

    /**
     * These are static, so the bridge, the share receiver and the tests reach them without an
     * activity reference. Their values outlive any one activity instance within the process.
     */
    companion object {
        const val WEB_APP_URL = "https://www.webapp.example"
        private const val PREMIUM_PRODUCT_ID = "premium"
        private const val CONSUMABLE_SMALL_PRODUCT_ID = "consumable_small"
        private const val CONSUMABLE_MEDIUM_PRODUCT_ID = "consumable_medium"
        private const val MIXPANEL_TOKEN = "mixpanel-project-token"
        private const val REVENUECAT_API_KEY = "revenuecat-public-api-key"

        lateinit var auth: FirebaseAuth
        var currentUser: FirebaseUser? = null
        var mp: MixpanelAPI? = null
        /**
         * Null until checked, and it stays null below API 31, where onCreate skips the check.
         */
        var isAppLinksVerified: Boolean? = null
        lateinit var reviewManager: ReviewManager
        /**
         * Set by the deep-link callback in handleIntent. Each handled link overwrites all three
         * fields together.
         */
        var peerAssessmentLink: String? = null
        var referrerUid: String? = null
        var referrer_type: String? = null
    }

    var appReady = false
    lateinit var contactUtil: ContactUtil
    lateinit var notificationPermissionHandler: NotificationPermissionHandler
    private lateinit var webView: WebView
    private lateinit var tokenHandler: FirebaseTokenHandler
    private lateinit var messageReceiver: MessageReceiver
    private lateinit var googleSignInHelper: GoogleSignInHelper
    private lateinit var appleSignInHelper: AppleSignInHelper
    /**
     * Starts CropperActivity for a result and is registered in onCreate with the other launchers.
     */
    private lateinit var cropperLauncher: ActivityResultLauncher<Intent>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        webView = findViewById(R.id.webview)
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true

        auth = Firebase.auth
        mp = MixpanelAPI.getInstance(this, MIXPANEL_TOKEN, true)
        reviewManager = ReviewManagerFactory.create(this)
        // Configured here, before any bridge call, because the price and purchase methods go
        // through Purchases.sharedInstance.
        Purchases.configure(PurchasesConfiguration.Builder(this, REVENUECAT_API_KEY).build())
        // App links count as verified only when at least one host is declared and every host is
        // verified. A missing service or an empty host map gives false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val hostStates = getSystemService(DomainVerificationManager::class.java)
                ?.getDomainVerificationUserState(packageName)?.hostToStateMap?.values.orEmpty()
            isAppLinksVerified =
                hostStates.isNotEmpty() && hostStates.all { it == DomainVerificationUserState.DOMAIN_STATE_VERIFIED }
        }

        // Everything that registers for an activity result is made here, before the activity starts.
        notificationPermissionHandler = NotificationPermissionHandler(this)
        notificationPermissionHandler.checkAndRequestPermission()
        // Both sign-in helpers report through the same three callbacks, so the page gets the same
        // message shape whichever provider is used.
        googleSignInHelper = GoogleSignInHelper(this, ::onSignInSuccess, ::onSignInFailure, ::onSignInCancel)
        appleSignInHelper = AppleSignInHelper(this, ::onSignInSuccess, ::onSignInFailure, ::onSignInCancel)
        contactUtil = ContactUtil(this, webView)
        // Only RESULT_OK with a croppedImageUri extra leads to an upload. Any other result posts
        // nothing to the page.
        cropperLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            val croppedUri = result.data?.getParcelableExtra<Uri>("croppedImageUri")
            if (result.resultCode == RESULT_OK && croppedUri != null) {
                // The upload runs in a coroutine tied to the activity's lifecycle. An
                // IllegalArgumentException is logged and reported as false, so that failure still
                // gets a reply. With no signed-in user the uid is null, and ProfileImageTest
                // expects false in that case.
                lifecycleScope.launch {
                    val uploaded = try {
                        processAndUploadImage(this@MainActivity, croppedUri, currentUser?.uid)
                    } catch (e: IllegalArgumentException) {
                        Log.e("MainActivity", "Profile image not uploaded: ${e.message}")
                        false
                    }
                    postToPage("profileImageUploaded" to uploaded)
                }
            }
        }

        tokenHandler = FirebaseTokenHandler(webView)
        tokenHandler.fetchFcmToken()
        // Exposed to page scripts under the name "Android". The interface is handed this activity,
        // so its calls land on the public methods below.
        webView.addJavascriptInterface(
            WebAppInterface(this, webView, tokenHandler.fcmToken, notificationPermissionHandler.isNotificationGranted),
            "Android"
        )
        webView.loadUrl(WEB_APP_URL)

        messageReceiver = MessageReceiver(webView)
        // Matches the new-notification action. On API 33 and above the receiver is registered as
        // not exported, so other apps cannot deliver to it.
        val filter = IntentFilter("com.miraro.dimensional.NEW_NOTIFICATION")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(messageReceiver, filter, RECEIVER_NOT_EXPORTED)
        } else {
            registerReceiver(messageReceiver, filter)
        }
        // Handles the launch intent here; intents that arrive later come through onNewIntent.
        handleIntent(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Keeps getIntent current for any code that reads it after this call.
        setIntent(intent)
        handleIntent(intent)
    }

    override fun onDestroy() {
        // Pairs with registerReceiver in onCreate.
        unregisterReceiver(messageReceiver)
        super.onDestroy()
    }

    private fun handleIntent(intent: Intent) {
        handleNotificationClick(intent, webView)
        // A new handler is built for each intent. Its callback writes the three deep-link fields,
        // which LinksTest reads back through the bridge.
        FirebaseDynamicLinkHandler(this) { peerAssessmentLinkId, recommenderUid, view ->
            peerAssessmentLink = peerAssessmentLinkId
            referrerUid = recommenderUid
            referrer_type = view
        }.handleDynamicLink(intent)
    }

    /**
     * Builds one JSON object from the pairs; a repeated key keeps its last value. For example,
     * ("purchaseResult" to "failed", "productId" to "premium") posts
     * {"purchaseResult":"failed","productId":"premium"}.
     */
    private fun postToPage(vararg fields: Pair<String, Any?>) = postMessageToPage(webView, JSONObject(mapOf(*fields)))

    fun sendFcmToken() = tokenHandler.fetchFcmToken()

    // Sign-in

    private fun onSignInSuccess(idToken: String) = postToPage("firebaseIdToken" to idToken)

    private fun onSignInFailure() = postToPage("signInError" to "failed")

    private fun onSignInCancel() = postToPage("signInError" to "cancelled")

    fun triggerGoogleLogin() = googleSignInHelper.triggerGoogleLogin()

    fun triggerAppleSignIn() = appleSignInHelper.startSignIn()

    /**
     * Signs Firebase in with a custom token from the page. currentUser is set only on success, and
     * the profile image upload later takes its uid.
     */
    fun authenticateUserFromWebView(token: String) {
        auth.signInWithCustomToken(token).addOnCompleteListener(this) { task ->
            if (task.isSuccessful) {
                currentUser = auth.currentUser
            } else {
                Log.e("MainActivity", "Sign-in with the page's token failed", task.exception)
            }
        }
    }

    // Clearing data

    fun resetAllWebViewData() = resetWebViewData(webView)

    /**
     * Signs out and resets Mixpanel, which BridgeCallsTest checks yields a new distinct ID.
     * WebView cookies and storage are cleared separately, through resetAllWebViewData.
     */
    fun resetAllData() {
        auth.signOut()
        currentUser = null
        mp?.reset()
    }

    // Sharing and the profile image

    fun openCropper(imageUri: Uri) =
        cropperLauncher.launch(Intent(this, CropperActivity::class.java).putExtra("imageUri", imageUri))

    /** Writes the page's base64 image to the cache and gives its FileProvider URI. */
    private fun cacheSharedImage(base64Image: String): Uri {
        // The file name is fixed, so each share overwrites the previously cached image.
        val imageFile = File(cacheDir, "sharedImage.jpg")
        // Drops everything up to and including "base64,", and a string without that marker is
        // decoded whole. For example, "data:image/png;base64,XYZ" decodes "XYZ". Base64.decode
        // throws IllegalArgumentException on malformed input.
        imageFile.writeBytes(Base64.decode(base64Image.substringAfter("base64,", base64Image), Base64.DEFAULT))
        // The authority must match the app's FileProvider. The receiving app reads the image
        // through this content URI.
        return FileProvider.getUriForFile(this, "$packageName.fileprovider", imageFile)
    }

    /**
     * The read grant lets the receiving app open the content URI without any file access of its
     * own.
     */
    private fun imageIntent(action: String, imageUri: Uri) = Intent(action)
        .setType("image/*")
        .putExtra(Intent.EXTRA_STREAM, imageUri)
        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)

    /**
     * A chooser with no title; whichever app is picked receives the cached image.
     */
    fun onSystemShareToAnyApp(base64Image: String) =
        startActivity(Intent.createChooser(imageIntent(Intent.ACTION_SEND, cacheSharedImage(base64Image)), null))

    /**
     * Posts whether the story intent was started; false means the target app is not installed.
     */
    fun shareSinglePhotoToInstagram(base64Image: String) =
        postToPage("instagramStoryShared" to shareToInstagramStory(base64Image))

    fun shareSinglePhotoToInstagramNoFeedback(base64Image: String) {
        shareToInstagramStory(base64Image)
    }

    /**
     * Read access is granted to the target package by name as well as by the intent flag. The URI
     * is also set as the intent's data.
     */
    private fun shareToInstagramStory(base64Image: String): Boolean {
        if (!isInstagramInstalled(this)) return false
        val imageUri = cacheSharedImage(base64Image)
        grantUriPermission("com.instagram.android", imageUri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
        startActivity(imageIntent("com.instagram.share.ADD_TO_STORY", imageUri).setDataAndType(imageUri, "image/*"))
        return true
    }

    fun shareSinglePhotoToSnapChat(base64Image: String) {
        // Tells the page and returns early. When the app is installed, nothing is posted.
        if (!isSnapChatInstalled(this)) return postToPage("snapChatInstalled" to false)
        startActivity(imageIntent(Intent.ACTION_SEND, cacheSharedImage(base64Image)).setPackage("com.snapchat.android"))
    }

    // Purchases

    fun loginRevenueCat(uid: String) = Purchases.sharedInstance.logInWith(
        uid,
        onError = { Log.e("RevenueCat", "Login failed: ${it.message}") }
    ) { _, _ -> Log.d("RevenueCat", "Logged in $uid") }

    fun fetchPriceForPremium() = fetchPrice(PREMIUM_PRODUCT_ID, "premiumPrice")

    fun fetchPriceForConsumableSmall() = fetchPrice(CONSUMABLE_SMALL_PRODUCT_ID, "consumableSmallPrice")

    fun fetchPriceForConsumableMedium() = fetchPrice(CONSUMABLE_MEDIUM_PRODUCT_ID, "consumableMediumPrice")

    fun purchasePremium() = purchase(PREMIUM_PRODUCT_ID)

    fun purchaseConsumableSmall() = purchase(CONSUMABLE_SMALL_PRODUCT_ID)

    fun purchaseConsumableMedium() = purchase(CONSUMABLE_MEDIUM_PRODUCT_ID)

    /**
     * Requests one product and posts its formatted price under priceKey. Both a lookup error and
     * an empty result post "unavailable".
     */
    private fun fetchPrice(productId: String, priceKey: String) = Purchases.sharedInstance.getProductsWith(
        listOf(productId),
        onError = { postToPage(priceKey to "unavailable") }
    ) { products -> postToPage(priceKey to (products.firstOrNull()?.price?.formatted ?: "unavailable")) }

    /**
     * Looks up the product first, then buys it, and every path posts one purchaseResult with the
     * productId. A lookup error or missing product posts failed. A purchase error posts cancelled
     * or failed, and success posts purchased.
     */
    private fun purchase(productId: String) {
        val postOutcome = { outcome: String -> postToPage("purchaseResult" to outcome, "productId" to productId) }
        Purchases.sharedInstance.getProductsWith(listOf(productId), onError = { postOutcome("failed") }) { products ->
            val product = products.firstOrNull() ?: return@getProductsWith postOutcome("failed")
            Purchases.sharedInstance.purchaseWith(
                PurchaseParams.Builder(this, product).build(),
                onError = { error, userCancelled ->
                    Log.d("RevenueCat", "Purchase not made: ${error.message}")
                    postOutcome(if (userCancelled) "cancelled" else "failed")
                }
            ) { _, _ -> postOutcome("purchased") }
        }
    }
}
