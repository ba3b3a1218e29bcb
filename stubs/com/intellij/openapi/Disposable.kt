// Stand-in of the IntelliJ Platform (the host): only what the library calls.
package com.intellij.openapi

fun interface Disposable {
    fun dispose()
}
