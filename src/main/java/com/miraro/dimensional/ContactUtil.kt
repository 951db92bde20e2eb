/*
 * Reads the device's phone contacts and posts them to the page as JSON, asking for the contacts
 * permission first when it is not held. requestContactPermission either sends the list at once or
 * launches the permission request. That request's callback sends the list on grant or posts a
 * denial. sendContactList groups phone rows by contact ID, so each person appears once with all of
 * their numbers.
 */
package com.miraro.dimensional

import android.Manifest
import android.content.pm.PackageManager
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.webkit.WebView
import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import com.miraro.dimensional.helpers.postMessageToPage
import org.json.JSONArray
import org.json.JSONObject

/**
 * Posts the device's contacts, each name with its phone numbers, to the page. The launcher is
 * registered at construction, so create this before the activity is started.
 */
class ContactUtil(private val activity: ComponentActivity, private val mainWebView: WebView) {

    /**
     * Registering in the constructor is why the object must exist before the activity starts. The
     * callback runs after the user answers the system dialog.
     */
    private val requestPermissionLauncher = activity.registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { isGranted: Boolean ->
        if (isGranted) {
            sendContactList()
        } else {
            postMessageToPage(mainWebView, JSONObject().put("contactPermission", "denied"))
        }
    }

    fun requestContactPermission() {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_CONTACTS)
            == PackageManager.PERMISSION_GRANTED
        ) {
            sendContactList()
        } else {
            requestPermissionLauncher.launch(Manifest.permission.READ_CONTACTS)
        }
    }

    private fun sendContactList() {
        // Keyed by contact ID and ordered by insertion, so people keep the cursor's name-sorted
        // order. For example, rows (1, Ann, 0100), (1, Ann, 0101), (2, Bob, 0200) leave two
        // entries, Ann with two numbers and Bob with one.
        val contacts = LinkedHashMap<Long, JSONObject>()
        activity.contentResolver.query(
            Phone.CONTENT_URI, arrayOf(Phone.CONTACT_ID, Phone.DISPLAY_NAME, Phone.NUMBER), null, null, Phone.DISPLAY_NAME
        )?.use { cursor ->
            while (cursor.moveToNext()) {
                // Indexes follow the projection: 0 is the contact ID, 1 the display name and 2 the
                // number. The first row for an ID creates its entry, and every row appends its
                // number to it.
                contacts.getOrPut(cursor.getLong(0)) {
                    JSONObject().put("name", cursor.getString(1)).put("phoneNumbers", JSONArray())
                }.getJSONArray("phoneNumbers").put(cursor.getString(2))
            }
        }
        // A null cursor skips the loop and still posts an empty contactList.
        postMessageToPage(mainWebView, JSONObject().put("contactList", JSONArray(contacts.values)))
    }
}
