// Stand-in of the IntelliJ Platform (the host): only what the library calls.
package com.intellij.openapi.editor

import com.intellij.openapi.Disposable
import com.intellij.openapi.editor.event.DocumentEvent
import com.intellij.openapi.editor.event.DocumentListener
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.VirtualFile
import java.util.concurrent.CopyOnWriteArrayList

class Editor(val project: Project, val virtualFile: VirtualFile, val document: Document)

class EditorFactory private constructor() {
    val eventMulticaster = EditorEventMulticaster()

    companion object {
        private val instance = EditorFactory()

        @JvmStatic
        fun getInstance() = instance
    }
}

class EditorEventMulticaster {
    private val listeners = CopyOnWriteArrayList<DocumentListener>()

    fun addDocumentListener(listener: DocumentListener, parent: Disposable) {
        listeners += listener
        Disposer.register(parent) { listeners -= listener }
    }

    /**
     * Only documentChanged is sent, unlike the platform, which also calls beforeDocumentChange
     * first.
     */
    internal fun documentChanged(event: DocumentEvent) = listeners.forEach { it.documentChanged(event) }
}
