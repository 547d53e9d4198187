/*
 * Four user categories, declared in the order PRO, TRIAL, FREE, DEV, which sets their ordinals
 * from 0 to 3.
 */
package com.draritia.garrinix.model

enum class UserType {
    PRO, TRIAL, FREE, DEV
}
