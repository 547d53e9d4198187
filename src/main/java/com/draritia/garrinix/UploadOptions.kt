package com.draritia.garrinix

/**
 * Conditions of one upload run, handed to the worker as Gson JSON.
 */
class UploadOptions(val wifiOnly: Boolean, val chargingOnly: Boolean = false)
