package com.example.speed_check

/**
 * One GNSS state. In a parsed sentence a zero (or null) field means "not in this sentence", so the
 * view model's merge keeps the previous value, except the speed, fix quality and satellite counts
 * of the sentence types that carry them. speed is in m/s, the errors in metres and timestamp is
 * the time of the last merged update in milliseconds.
 */
data class GpsData(
    val latitude: Double = 0.0,
    val longitude: Double = 0.0,
    val altitude: Double = 0.0,
    val speed: Float = 0f,
    val fixQuality: Int = 0,
    val satellites: Int = 0,
    val satelliteInView: Int = 0,
    val horizontalError: Double = 0.0,
    val verticalError: Double = 0.0,
    val rawNmea: String = "",
    val pitch: Double? = null,
    val roll: Double? = null,
    val yaw: Double? = null,
    val timestamp: Long = 0L
)

/**
 * This pairs a snapshot with its own timestamp, kept apart from data.timestamp. PathGraph reads
 * only data.
 */
data class GpsDataWithTime(val data: GpsData, val timestamp: Long)
