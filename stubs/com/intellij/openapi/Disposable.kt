// IntelliJ Platform stand-in (the host, served by no registry here): only what the library calls.
package com.intellij.openapi

fun interface Disposable {
    fun dispose()
}
