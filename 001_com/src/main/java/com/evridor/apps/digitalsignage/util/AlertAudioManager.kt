package com.evridor.apps.digitalsignage.util

import android.content.Context
import android.net.Uri
import android.util.Log
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Plays one alert audio URL at a time and remembers the last request, so repeated calls with the
 * same URL and count do not restart playback.
 */
class AlertAudioManager(
    private val context: Context
) {
    private var exoPlayer: ExoPlayer? = null
    private var currentAudioUrl: String? = null
    private var currentRepeatCount = 0
    private var targetRepeatCount = 0
    private var isCompleted = false
    /**
     * Main dispatcher, so the player is built on the main thread after the IO check returns.
     */
    private val scope = CoroutineScope(Dispatchers.Main)
    
    /**
     * Start playing audio from the given URL
     * @param inAudioUrl The URL of the audio file to play
     * @param audioRepeat The number of times to repeat the audio. 0 means infinite loop until stopped
     */
    fun playAudio(inAudioUrl: String?, audioRepeat: Int? = 0) {
        // A null or empty URL means stop whatever is playing.
        if (inAudioUrl.isNullOrEmpty()) {
            stopAudio()
            return
        }
        
        // A null repeat count is treated like 0, the endless loop.
        val repeatCount = audioRepeat ?: 0
        
        // If this is the same audio and repeat count, don't play again
        if (currentAudioUrl == inAudioUrl && targetRepeatCount == repeatCount) {
            // If we want infinite loop (0) and already playing, don't restart
            if (repeatCount == 0 && exoPlayer != null) {
                return
            }
            // If we want N repeats and have finished them or are still playing them, don't restart
            if (repeatCount > 0 && (isCompleted || (exoPlayer != null && currentRepeatCount < repeatCount))) {
                // With a count of 3, a finished run leaves isCompleted true, so the same request
                // stays silent until clearState() is called.
                return
            }
        }
        
        // Check URL validity in background
        scope.launch {
            // Only an HTTP 200 answer to HEAD starts playback. Anything else stops the current
            // audio.
            val isValid = isUrlValid(inAudioUrl)
            if (isValid) {
                startAudioPlayback(inAudioUrl, repeatCount)
            } else {
                stopAudio()
            }
        }
    }
    
    /**
     * Stop and release the audio player
     */
    fun stopAudio() {
        // The URL and counts are kept, so a later identical request with a count that already
        // completed is still skipped.
        try {
            exoPlayer?.let { player ->
                if (player.isPlaying) {
                    player.stop()
                }
                player.release()
            }
            exoPlayer = null
        } catch (e: Exception) {
            Log.e(TAG, "Error stopping audio: ${e.message}")
        }
    }
    
    /**
     * Connect and read each allow 5 s, so a dead host can take about 10 s. Other 2xx codes return
     * false, and a non-HTTP URL fails the cast and returns false.
     */
    private suspend fun isUrlValid(inURLString: String): Boolean = withContext(Dispatchers.IO) {
        try {
            val url = URL(inURLString)
            val connection: HttpURLConnection = url.openConnection() as HttpURLConnection
            connection.requestMethod = "HEAD"
            connection.connectTimeout = 5000
            connection.readTimeout = 5000
            
            val responseCode = try { connection.responseCode } finally { connection.disconnect() }
            return@withContext responseCode == HttpURLConnection.HTTP_OK
        } catch (e: Exception) {
            Log.e(TAG, "Error validating URL $inURLString: ${e.message}")
            return@withContext false
        }
    }
    
    private fun startAudioPlayback(audioUrl: String, repeatCount: Int) {
        try {
            // Stop any existing playback
            stopAudio()
            
            // Store target repeat count
            targetRepeatCount = repeatCount
            // Reset before the listener exists, because the listener reads these fields.
            currentRepeatCount = 0
            isCompleted = false
            
            // Create new player
            val player = ExoPlayer.Builder(context).build()
            
            // Create media item from URL
            val mediaItem = MediaItem.fromUri(Uri.parse(audioUrl))
            
            // Calculate media3 repeat mode:
            // 0 = infinite loop → REPEAT_MODE_ALL (repeats forever)
            // 1+ = N times → REPEAT_MODE_OFF and manually handle counting via STATE_ENDED callback
            val repeatMode = if (repeatCount == 0) {
                Player.REPEAT_MODE_ALL // Infinite loop
            } else {
                Player.REPEAT_MODE_OFF // Will manually handle repeat count
            }
            
            // Set up player
            player.apply {
                setMediaItem(mediaItem)
                setRepeatMode(repeatMode)
                prepare()
                playWhenReady = true
                
                // Add listener for handling repeat count
                addListener(object : Player.Listener {
                    override fun onPlaybackStateChanged(playbackState: Int) {
                        // STATE_ENDED fires after each pass. With a count of 3, ends 1 and 2 seek
                        // back and replay, and end 3 releases the player.
                        if (playbackState == Player.STATE_ENDED && targetRepeatCount != 0) {
                            // Only handle repeat counting when repeat mode is OFF
                            currentRepeatCount++
                            
                            if (currentRepeatCount < targetRepeatCount) {
                                // Seek to start and play again for the next repeat
                                seekTo(0)
                                playWhenReady = true
                            } else {
                                // All repeats completed, mark as completed and release the player
                                isCompleted = true
                                Log.d(TAG, "Audio completed all $targetRepeatCount repeats")
                                // The player is released from inside its own listener. Nulling
                                // exoPlayer makes a later stopAudio do nothing.
                                exoPlayer?.let { current ->
                                    if (current.isPlaying) {
                                        current.stop()
                                    }
                                    current.release()
                                }
                                exoPlayer = null
                            }
                        }
                    }
                    
                    // The URL and counts are kept but exoPlayer becomes null, so the same request
                    // will start again.
                    override fun onPlayerError(error: PlaybackException) {
                        Log.e(TAG, "Playback error: ${error.message}")
                        // Try to stop on error
                        stopAudio()
                    }
                })
            }
            
            // Stored last, so currentAudioUrl changes only after setup did not throw.
            exoPlayer = player
            currentAudioUrl = audioUrl
        } catch (e: Exception) {
            Log.e(TAG, "Error starting audio playback: ${e.message}")
            stopAudio()
        }
    }
    
    /**
     * Clear internal state (currentAudioUrl, repeat counts) without stopping playback.
     */
    fun clearState() {
        // After this, the next playAudio with the same URL and count plays again, even after a
        // completed run.
        currentAudioUrl = null
        currentRepeatCount = 0
        targetRepeatCount = 0
        isCompleted = false
    }
    
    /**
     * Release resources when manager is no longer needed; a URL check still running ends without
     * starting playback.
     */
    fun release() {
        scope.coroutineContext.cancelChildren()
        stopAudio()
        clearState()
    }

    companion object {
        private const val TAG = "AlertAudioManager"
    }
}
