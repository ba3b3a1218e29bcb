// Stand-in of the IntelliJ Platform (the host): only what the library calls.
package com.intellij.openapi.progress.impl

import com.intellij.openapi.project.Project
import java.util.concurrent.CopyOnWriteArrayList

/** A progress in the status bar, printed on each change; [running] lists those shown, for the user to cancel. */
open class BackgroundableProcessIndicator(private val project: Project, private val title: String, val isCancellable: Boolean) {
    var text: String? = null
        set(value) { field = value; show() }
    var fraction = 0.0
        set(value) { field = value; show() }

    fun start() {
        running += this
        show()
    }

    fun stop() {
        running -= this
        println("[progress] $title: done")
    }

    /**
     * Does nothing, unlike the platform, where cancel marks the indicator canceled so
     * checkCanceled throws.
     */
    open fun cancel() {}

    private fun show() {
        if (this in running) println("[progress] $title: ${text.orEmpty()} ${(fraction * 100).toInt()}%" + if (isCancellable) " (cancellable)" else "")
    }

    companion object {
        @JvmField
        val running = CopyOnWriteArrayList<BackgroundableProcessIndicator>()
    }
}
