// Stand-in of the IntelliJ Platform (the host): only what the library calls.
package com.intellij.openapi.util

import com.intellij.openapi.Disposable
import java.util.IdentityHashMap

object Disposer {
    private val children = IdentityHashMap<Disposable, MutableList<Disposable>>()

    fun newDisposable(): Disposable = object : Disposable {
        override fun dispose() {}
    }

    /**
     * Unlike the IntelliJ Platform's Disposer, which throws when the parent is already disposed,
     * this stub registers the child anyway.
     */
    @Synchronized
    fun register(parent: Disposable, child: Disposable) {
        children.getOrPut(parent) { mutableListOf() } += child
    }

    fun dispose(disposable: Disposable) {
        val list = synchronized(this) { children.remove(disposable) }.orEmpty()
        list.asReversed().forEach(::dispose)
        disposable.dispose()
    }
}
