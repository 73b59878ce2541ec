package com.evridor.apps.digitalsignage.util

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.evridor.apps.digitalsignage.MainActivity

/**
 * The watchdog sends RESTART here when the player's heartbeats stop; MainActivity comes back in a
 * new task.
 */
class RestartReceiver : BroadcastReceiver() {
    companion object {
        const val ACTION_RESTART = "com.evridor.apps.digitalsignage.RESTART"
    }

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action == ACTION_RESTART) {
            val activityIntent = Intent(context, MainActivity::class.java)
            activityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(activityIntent)
        }
    }
}
