/*
 * Drives a strip of 160 LEDs over a serial port by building byte commands and writing them to the
 * device. A one-off colour goes through setSolidColor, which sends a single command from an IO
 * coroutine. startAnimation instead keeps one port open in a long-running coroutine and streams
 * frames until stopAnimation cancels it. Both paths build commands from a fixed 16-byte header,
 * three colour bytes per LED and a 2-byte tail. The animationJob field is shared state, and
 * setSolidColor and turnOff cancel it first so a running animation doesn't keep writing after a
 * solid colour.
 */
package com.evridor.apps.digitalsignage.util

import android.serialport.SerialPort
import android.util.Log
import androidx.compose.ui.graphics.Color
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

object LedController {
    private const val TAG = "LedController"
    private const val SERIAL_PORT_PATH = "/dev/ttyAS3"
    private const val BAUD_RATE = 115200
    private const val LED_COUNT = 160
    private const val HEADER_SIZE = 16
    private const val COLOR_DATA_PER_LED = 3
    private const val TAIL_SIZE = 2

    /**
     * Evaluated once, when the object is first used. If setting the su path throws, this stays
     * false for the life of the process, and guardEnabled turns every guarded command into a
     * logged no-op.
     */
    private val isEnabled: Boolean = try {
        SerialPort.setSuPath("/system/xbin/su")
        Log.d(TAG, "SerialPort su path configured")
        true
    } catch (e: Exception) {
        Log.e(TAG, "Failed to configure SerialPort; LED control disabled", e)
        false
    }

    /**
     * Holds the running animation coroutine, or null. startAnimation checks it to avoid a second
     * loop, and stopAnimation cancels and clears it.
     */
    private var animationJob: Job? = null

    private fun guardEnabled(): Boolean {
        if (!isEnabled) {
            Log.d(TAG, "LED control disabled; ignoring command")
            return false
        }
        return true
    }

    fun setSolidColor(color: Color) {
        if (!guardEnabled()) return
        // The animation is cancelled first so its loop doesn't overwrite this colour with its next
        // frame.
        stopAnimation()
        Log.d(TAG, "Setting solid color: $color")
        CoroutineScope(Dispatchers.IO).launch {
            sendCommand(buildSolidColorCommand(color))
        }
    }

    fun turnOff() {
        if (!guardEnabled()) return
        stopAnimation()
        // Black writes 0 to every colour byte, which switches every LED off.
        setSolidColor(Color.Black)
    }

    fun startAnimation(color: Color = Color.Blue) {
        if (!guardEnabled()) return
        // A call while the loop is running returns without changing the colour, so stopAnimation
        // must come first to restart with another colour.
        if (animationJob?.isActive == true) {
            return
        }
        animationJob = CoroutineScope(Dispatchers.IO).launch {
            var port: SerialPort? = null
            try {
                // The port is opened once for the whole animation, not once per frame as in
                // sendCommand.
                port = SerialPort.newBuilder(SERIAL_PORT_PATH, BAUD_RATE).build()
                val outputStream = port.outputStream

                var startIndex = 0
                while (isActive) {
                    val frameColors = MutableList(LED_COUNT) { Color.Black }
                    // Lights a window of 12 consecutive LEDs that wraps at the end; with
                    // startIndex 155 it covers LEDs 155 to 159 and 0 to 6.
                    for (i in 0 until 12) {
                        frameColors[(startIndex + i) % LED_COUNT] = color
                    }
                    val command = buildFrameCommand(frameColors)
                    outputStream.write(command)
                    outputStream.flush()
                    // The window moves one LED per frame, so with the 50 ms delay it crosses all
                    // 160 LEDs in about 8 seconds.
                    startIndex = (startIndex + 1) % LED_COUNT
                    delay(50)
                }
            } catch (e: Exception) {
                // Cancellation arrives here as an exception from delay or the write. When the job
                // is no longer active this is a normal stop and isn't logged.
                if (!isActive) return@launch
                Log.e(TAG, "Animation error", e)
            } finally {
                // Runs on both error and cancellation, so the port built above is handed to
                // tryClose however the loop ends.
                port?.tryClose()
            }
        }
    }

    fun stopAnimation() {
        animationJob?.cancel()
        animationJob = null
    }

    fun sendCommand(command: ByteArray) {
        var port: SerialPort? = null
        try {
            port = SerialPort.newBuilder(SERIAL_PORT_PATH, BAUD_RATE).build()
            // use closes the stream after the write, and finally then calls tryClose on the port,
            // so each command opens and releases the device by itself.
            port.outputStream.use { os ->
                os.write(command)
                os.flush()
            }
        } catch (e: SecurityException) {
            Log.e(TAG, "SecurityException: missing su access?", e)
        } catch (e: IOException) {
            Log.e(TAG, "IOException on serial port", e)
        } catch (e: Exception) {
            Log.e(TAG, "Unexpected serial error", e)
        } finally {
            port?.tryClose()
        }
    }

    private fun buildSolidColorCommand(color: Color): ByteArray {
        // The result is 21 bytes, holding one colour triplet with length field 3 and repeat count
        // 160, stored as 0xA0.
        val cmd = ByteArray(HEADER_SIZE + COLOR_DATA_PER_LED + TAIL_SIZE)
        writeHeader(cmd, COLOR_DATA_PER_LED, LED_COUNT)
        writeColor(cmd, HEADER_SIZE, color)
        writeTail(cmd, HEADER_SIZE + COLOR_DATA_PER_LED + TAIL_SIZE)
        return cmd
    }

    fun buildFrameCommand(colors: List<Color>): ByteArray {
        val colorDataLength = colors.size * COLOR_DATA_PER_LED
        // For 160 colours this gives 480 colour bytes, so 16 + 480 + 2 = 498 bytes with a repeat
        // count of 1.
        val cmd = ByteArray(HEADER_SIZE + colorDataLength + TAIL_SIZE)
        writeHeader(cmd, colorDataLength, 1)
        colors.forEachIndexed { index, color ->
            writeColor(cmd, HEADER_SIZE + (index * COLOR_DATA_PER_LED), color)
        }
        writeTail(cmd, HEADER_SIZE + colorDataLength + TAIL_SIZE)
        return cmd
    }

    private fun writeHeader(
        cmd: ByteArray,
        colorDataLength: Int,
        repeatCount: Int
    ) {
        cmd[0] = 0xdd.toByte()
        cmd[1] = 0x55
        cmd[2] = 0xee.toByte()
        cmd[3] = 0
        cmd[4] = 0
        cmd[5] = 0
        cmd[6] = 1
        cmd[7] = 0
        cmd[8] = 0x99.toByte()
        cmd[9] = 1
        cmd[10] = 0
        cmd[11] = 0
        // The length is stored big-endian in two bytes, so 480 becomes 0x01 followed by 0xE0.
        cmd[12] = ((colorDataLength shr 8) and 0xFF).toByte()
        cmd[13] = (colorDataLength and 0xFF).toByte()
        cmd[14] = 0
        // Only the low 8 bits of repeatCount are kept.
        cmd[15] = (repeatCount and 0xFF).toByte()
    }

    // Color bytes are written in green, red, blue order.
    private fun writeColor(cmd: ByteArray, offset: Int, color: Color) {
        // Each channel is a float from 0 to 1, scaled to 0..255 and truncated. 1.0 gives 255,
        // stored as the signed byte -1, and 0.5 gives 127.
        cmd[offset] = (color.green * 255).toInt().toByte()
        cmd[offset + 1] = (color.red * 255).toInt().toByte()
        cmd[offset + 2] = (color.blue * 255).toInt().toByte()
    }

    private fun writeTail(cmd: ByteArray, totalLength: Int) {
        // The tail always fills the last two positions, so totalLength must equal the array size.
        cmd[totalLength - 2] = 0xaa.toByte()
        cmd[totalLength - 1] = 0xbb.toByte()
    }
}
