/*
 * A generic key–value association type with no members.
 */
package com.draritia.garrinix

interface Association<K, V>
