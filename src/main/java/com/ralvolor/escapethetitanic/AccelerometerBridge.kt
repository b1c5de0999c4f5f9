package com.ralvolor.escapethetitanic

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.util.Log
import android.view.Display
import android.view.Surface

/**
 * Forwards the device acceleration to the native engine. Uses the gravity
 * sensor when present and falls back to the raw accelerometer otherwise.
 *
 * Values are submitted in milli-g, with X and Y adjusted for the current
 * display rotation.
 */
class AccelerometerBridge(
    context: Context,
    private val displayProvider: () -> Display?
) : SensorEventListener {
    /**
     * The gravity sensor is preferred because its readings exclude linear motion. When the device
     * has neither sensor, this resolves to null and onResume reports no data instead of
     * registering.
     */
    private val sensorManager: SensorManager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    private val gravitySensor: Sensor? = sensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY)
    private val accelerometerSensor: Sensor? = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
    private val sensor: Sensor? = gravitySensor ?: accelerometerSensor
    private var registered = false

    fun onResume() {
        val targetSensor = sensor
        if (targetSensor == null) {
            // Report to native that no accelerometer data is available.
            NativeBridge.submitAccelerometer(0f, 0f, 0f, false)
            Log.w(TAG, "No gravity/accelerometer sensor available")
            return
        }
        if (!registered) {
            // registerListener returns false when registration fails. In that case the flag stays
            // false, and the next onResume tries again.
            registered = sensorManager.registerListener(
                this,
                targetSensor,
                SensorManager.SENSOR_DELAY_GAME
            )
            Log.i(TAG, "AccelerometerBridge registered=$registered sensor=${targetSensor.name}")
        }
    }

    fun onPause() {
        if (registered) {
            sensorManager.unregisterListener(this)
            registered = false
            Log.i(TAG, "AccelerometerBridge unregistered")
        }
    }

    override fun onSensorChanged(event: SensorEvent) {
        // Events with fewer than three values are ignored so the indexing below cannot go out of
        // bounds.
        if (event.values.size < 3) return
        // Convert m/s² to milli-g.
        val gpx = event.values[SensorManager.DATA_X] * 101.97162f
        val gpy = event.values[SensorManager.DATA_Y] * 101.97162f
        val gpz = event.values[SensorManager.DATA_Z] * 101.97162f

        // Remap X/Y according to the current display rotation.
        val (ax, ay) = remapAccelerometerToDisplay(gpx, gpy)
        NativeBridge.submitAccelerometer(ax, ay, gpz, true)
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {
        // No-op — accuracy changes are ignored.
    }

    private fun remapAccelerometerToDisplay(x: Float, y: Float): Pair<Float, Float> {
        // A missing display is treated as the natural orientation.
        val rotation = displayProvider()?.rotation ?: Surface.ROTATION_0
        return when (rotation) {
            // At ROTATION_90, a device reading of (500, 0) is reported as (0, 500).
            Surface.ROTATION_90 -> Pair(-y, x)
            Surface.ROTATION_180 -> Pair(-x, -y)
            Surface.ROTATION_270 -> Pair(y, -x)
            else -> Pair(x, y)
        }
    }

    companion object {
        private const val TAG = "AccelerometerBridge"
    }
}
