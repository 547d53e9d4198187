/*
 * Empty marker interface that declares no members.
 */
package com.draritia.garrinix

interface Marker2
