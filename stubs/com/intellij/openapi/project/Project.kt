// Stand-in of the IntelliJ Platform (the host): only what the library calls.
package com.intellij.openapi.project

import com.intellij.openapi.Disposable
import com.intellij.util.messages.MessageBus

/**
 * basePath is never null here, unlike the platform, where it is nullable.
 */
class Project(val basePath: String) : Disposable {
    @Volatile
    var isDisposed = false
        private set
    val messageBus = MessageBus()

    override fun dispose() {
        isDisposed = true
    }
}
