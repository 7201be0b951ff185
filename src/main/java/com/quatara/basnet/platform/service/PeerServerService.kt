package com.quatara.basnet.platform.service

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import android.util.Log
import androidx.core.content.ContextCompat
import com.quatara.basnet.R
import com.quatara.basnet.core.speed.PeerProtocol
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/** Answers peer speed tests (PeerProtocol.servePeer on port 5299) while it runs. */
class PeerServerService : Service() {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var server: Job? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        startInForeground(NOTIFICATION_ID, CHANNEL_ID, R.string.peer_channel_name, R.string.peer_channel_desc, "Serving peer tests on port ${PeerProtocol.PEER_PORT}")
        if (server == null) {
            server = scope.launch {
                try {
                    PeerProtocol.servePeer(PeerProtocol.PEER_PORT) { Log.i("PeerServer", it) }
                } catch (e: IOException) {
                    Log.w("PeerServer", "peer server stopped: ${e.message}")
                }
            }
        }
        return START_STICKY
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    companion object {
        private const val CHANNEL_ID = "peer"
        private const val NOTIFICATION_ID = 5002

        fun start(context: Context) {
            ContextCompat.startForegroundService(context, Intent(context, PeerServerService::class.java))
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, PeerServerService::class.java))
        }
    }
}
