/*
 * Checks that the bridge's contact request posts grouped contacts when the permission is held, and
 * a denial when it is refused. DeviceContacts answers contact queries with fixed rows. It is
 * registered under the contacts authority before the activity starts.
 */
package com.miraro.dimensional

import android.Manifest
import android.content.ContentProvider
import android.content.ContentValues
import android.content.pm.PackageManager
import android.database.MatrixCursor
import android.net.Uri
import android.provider.ContactsContract
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** The device's contacts: two people, one with two numbers. */
class DeviceContacts : ContentProvider() {
    override fun onCreate() = true
    /**
     * Ignores the URI, selection and sort order. Values are listed in ContactUtil's projection
     * order: ID, name, number.
     */
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sortOrder: String?) =
        MatrixCursor(projection).apply {
            // The quoted name checks that JSON escaping reaches the page intact. Two rows share ID
            // 1.
            addRow(arrayOf<Any>(1L, "Ann \"Annie\" Lee", "+1 555 0100"))
            addRow(arrayOf<Any>(1L, "Ann \"Annie\" Lee", "+1 555 0101"))
            addRow(arrayOf<Any>(2L, "Bob", "+1 555 0200"))
        }
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
}

class ContactsTest : AppTest() {

    @Test
    fun contactsReachThePageWhenAllowed() {
        // Registered before fetchContactList runs, so the query reaches these rows. The granted
        // permission skips the dialog.
        Robolectric.setupContentProvider(DeviceContacts::class.java, ContactsContract.AUTHORITY)
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS)
        start()
        bridge.fetchContactList()
        // Expects Ann once, with both of her numbers, followed by Bob, in row order.
        assertTrue(lastScript(), lastScript().contains(
            """{"contactList":[{"name":"Ann \"Annie\" Lee","phoneNumbers":["+1 555 0100","+1 555 0101"]},""" +
                """{"name":"Bob","phoneNumbers":["+1 555 0200"]}]}"""
        ))
    }

    @Test
    fun aRefusalIsToldToThePage() {
        start()
        bridge.fetchContactList()
        val request = shadowOf(activity).lastRequestedPermission
        // Answers the permission request with a denial, which runs the launcher's callback.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertTrue(lastScript().contains("\"contactPermission\":\"denied\""))
    }
}
