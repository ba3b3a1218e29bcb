// Stand-in of the IntelliJ Platform (the host): only what the library calls.
package com.intellij.ide

object BrowserUtil {
    @JvmStatic
    fun browse(url: String) = println("[browser] $url")
}
