/*
 * Holds one shared ResourceSymbol named RESUME_TOKEN, which Java code sees as a static field.
 */
package com.draritia.garrinix

object ResumeTokens {
    @JvmField
    val resumeToken = ResourceSymbol("RESUME_TOKEN")
}
