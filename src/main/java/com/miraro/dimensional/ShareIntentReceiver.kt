package com.miraro.dimensional

import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import org.json.JSONObject

// Told by the share chooser which app the user picked; tracks the share with its source and type
class ShareIntentReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val chosenApp = intent.getParcelableExtra<ComponentName>(Intent.EXTRA_CHOSEN_COMPONENT)
        val props = JSONObject()
            .put("source", intent.getStringExtra("source"))
            .put("type", intent.getStringExtra("type"))
            .put("app", chosenApp?.packageName)
        MainActivity.mp?.track("System Share", props)
        MainActivity.mp?.flush()
    }
}
