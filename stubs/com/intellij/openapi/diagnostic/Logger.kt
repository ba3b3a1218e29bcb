// Stand-in of the IntelliJ Platform (the host): only what the library calls.
package com.intellij.openapi.diagnostic

/** Writes warnings and errors to stderr, debug lines too where `-Didea.log.debug=true`. */
class Logger private constructor(private val category: String) {
    val isDebugEnabled get() = System.getProperty("idea.log.debug") == "true"

    fun debug(message: String) {
        if (isDebugEnabled) System.err.println("DEBUG [$category] $message")
    }

    fun warn(message: String, t: Throwable? = null) = System.err.println("WARN [$category] $message" + (t?.let { ": $it" } ?: ""))

    /**
     * Only prints, unlike the platform, whose error also reports the problem to the IDE.
     */
    fun error(message: String) = System.err.println("ERROR [$category] $message")

    companion object {
        @JvmStatic
        fun getInstance(category: String) = Logger(category)

        @JvmStatic
        fun getInstance(type: Class<*>) = Logger("#" + type.name)
    }
}
