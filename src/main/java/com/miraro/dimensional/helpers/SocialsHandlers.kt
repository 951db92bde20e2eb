/*
 * Checks whether two social apps, each identified by a fixed package name, are installed by asking
 * the PackageManager for their package info. A NameNotFoundException means the package is absent,
 * and any returned info counts as installed.
 */
package com.miraro.dimensional.helpers

import android.content.Context
import android.content.pm.PackageManager

fun isInstagramInstalled(context: Context): Boolean{
    val packageManager = context.packageManager
    return try{
        packageManager.getPackageInfo("com.instagram.android", PackageManager.GET_ACTIVITIES)
        true
    }catch (e: PackageManager.NameNotFoundException){
        false
    }
}

fun isSnapChatInstalled(context: Context): Boolean {
    val packageManager = context.packageManager
    return try {
        packageManager.getPackageInfo("com.snapchat.android", PackageManager.GET_ACTIVITIES)
        true
    } catch (e: PackageManager.NameNotFoundException) {
        false
    }
}
