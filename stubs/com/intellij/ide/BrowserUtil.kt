// Stand-in of the IntelliJ Platform (the host): only what the library calls.
package com.intellij.ide

/** Prints the URL that the IDE would open in the browser. */
object BrowserUtil {
    @JvmStatic
    fun browse(url: String) = println("[browser] $url")
}
