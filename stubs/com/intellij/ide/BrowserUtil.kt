// IntelliJ Platform stand-in (the host, served by no registry here): only what the library calls.
package com.intellij.ide

/** Prints the URL that the IDE would open in the browser. */
object BrowserUtil {
    @JvmStatic
    fun browse(url: String) = println("[browser] $url")
}
