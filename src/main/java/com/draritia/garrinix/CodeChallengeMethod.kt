/*
 * Lists two code challenge methods, each built with its string value, S256 or plain.
 */
package com.draritia.garrinix

enum class CodeChallengeMethod(value: String = "S256") {
    S256("S256"),

    PLAIN("plain")
}
