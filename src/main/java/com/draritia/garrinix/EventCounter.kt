/*
 * Watches the linear-acceleration sensor and turns each reading into two figures. One is a
 * weighted, scaled change from the previous reading, used both for crash detection and for
 * throttled ProgressEvent posts on the EventBus. The other is an unweighted change total kept in
 * shakeCount. Call start() to load the threshold, reset the state and register, and stop() to
 * unregister. Readings are compared against a threshold from preferences, and a run of strong
 * readings posts a CRASH RecorderEvent.
 */
package com.draritia.garrinix

import de.greenrobot.event.EventBus

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import com.draritia.garrinix.recorder.RecorderEvent
import kotlin.math.roundToInt

class EventCounter(val context: Context) : SensorEventListener {

  private var previousX: Float = 0f
  private var previousY: Float = 0f
  private var previousZ: Float = 0f
  private val sensorManager: SensorManager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
  private val accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION)
  private val preferences = PrefKeys.getPreferences()
  private var lastSentTime = 0L
  private var lastCrashTime = 0L
  private var shakeCount = 0
  /**
   * This is the weighted delta scaled by 150. For example, a change of 1 on X alone gives
   * sqrt(0.5)*150 ≈ 106, and a change of 1 on Y alone gives sqrt(1.5)*150 ≈ 184.
   */
  private var magnitude = 0f
  /**
   * Starts at Int.MAX_VALUE, so no reading can exceed it until start() loads a value from
   * preferences.
   */
  private var threshold = Int.MAX_VALUE
  /**
   * Rises by one per reading that passes the threshold and cooldown check, falls by one per other
   * reading, and never goes below zero.
   */
  private var strikeCount = 0


  private fun Float.format(
    digits: Int,
  ) = "%.${digits}f".format(this)


  fun getShakeCount() = shakeCount

  private val intervalMillis = 100

  fun start() {
    if (accelerometer == null) {
      if (App.isDebug()) Logger2.warn("SensorListener", "Accelerometer sensor is null.")
      return
    }
    if (preferences.getBoolean(PrefKeys.smartSensorPref, true)) {
      // The preference is in hundreds, so the default of 20 gives a threshold of 2000 on the
      // magnitude scale.
      threshold = preferences.getInt(PrefKeys.sensorThresholdPref, 20) * 100
    }
    this.sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_NORMAL)
    // A zero previous X makes the next reading only a baseline, so the first delta is never
    // measured from values left over from an earlier session.
    previousX = 0f
    previousY = 0f
    previousZ = 0f
    lastCrashTime = 0L
    lastSentTime = 0L
    shakeCount = 0
  }

  fun stop() {
    // start() returns before registering when the sensor is missing, so there is nothing to
    // unregister.
    this.accelerometer ?: return
    this.sensorManager.unregisterListener(this, this.accelerometer)
  }

  override fun onSensorChanged(event: SensorEvent) {
    val curTime = System.currentTimeMillis();
    val currentX = event.values[0]
    val currentY = event.values[1]
    val currentZ = event.values[2]

    // A zero previous X means there is no baseline yet, so the reading is stored but not scored. A
    // real X of exactly 0 also takes this path.
    if (previousX == 0f) {
      previousX = currentX
      previousY = currentY
      previousZ = currentZ
      return
    }

    // Weighted change since the previous reading, scaled up
    magnitude = Math.sqrt(
      (currentX - previousX) * (currentX - previousX) * 0.5 +
              (currentY - previousY) * (currentY - previousY) * 1.5 +
              (currentZ - previousZ) * (currentZ - previousZ)
    )
      .times(150)
      .toFloat()

    // The unweighted change length is rounded and summed across readings. For example, deltas of
    // (3, 4, 0) add 5.
    shakeCount += Math.sqrt(
      ((currentX - previousX) * (currentX - previousX) +
              (currentY - previousY) * (currentY - previousY) +
              (currentZ - previousZ) * (currentZ - previousZ)).toDouble()
    )
      .toFloat()
      .roundToInt()

    Logger2.verbose(
      "SensorListener",
      "AccSensorListener.onSensorChanged() ${currentX.format(2)}, ${currentY.format(2)}, ${currentZ.format(2)} -> ${
        magnitude.format(
          2
        )
      }"
    )

    // Several strong readings in a row raise a crash event; weaker ones wind the count down
    if (magnitude > threshold && curTime - lastCrashTime > 5000) {
      // The check comes before the increment, so the sixth strong reading in a row posts CRASH.
      // lastCrashTime then blocks further crash events for 5 seconds.
      if (strikeCount >= 5) {
        lastCrashTime = curTime;
        Logger2.info("SensorListener", "AccSensorListener.onSensorChanged() - Emergency!!")
        EventBus.getDefault().post(RecorderEvent(RecorderEvent.EventType.CRASH))
      } else {
        strikeCount++
      }
    } else if (strikeCount > 0) {
      strikeCount--
    }


    // Update
    previousX = currentX
    previousY = currentY
    previousZ = currentZ
    // Posts at most about once per 100 ms, and only while some subscriber listens for
    // ProgressEvent.
    if (curTime - lastSentTime > intervalMillis && EventBus.getDefault().hasSubscriberForEvent(ProgressEvent::class.java)) {
      lastSentTime = curTime
      EventBus.getDefault().post(ProgressEvent(magnitude.toInt()))
    }

  }

  override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) = Unit
}
