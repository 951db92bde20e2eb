// Small replacement for Firebase Storage, whose server can't be had here: uploaded bytes are stored
// at their path under a local folder, the system property firebase.storage.dir (by default
// firebase-storage in the temp folder).
package com.google.firebase.storage

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.io.File
import java.io.IOException

class FirebaseStorage private constructor() {
    fun getReference(path: String) = StorageReference(path)

    companion object {
        private val instance = FirebaseStorage()

        @JvmStatic
        fun getInstance(): FirebaseStorage = instance
    }
}

class StorageReference(val path: String) {
    fun putBytes(bytes: ByteArray): Task<Void?> = try {
        val root = System.getProperty("firebase.storage.dir") ?: File(System.getProperty("java.io.tmpdir"), "firebase-storage").path
        File(root, path).apply { parentFile?.mkdirs() }.writeBytes(bytes)
        Tasks.forResult(null)
    } catch (e: IOException) {
        Tasks.forException(e)
    }
}
