// Stand-in of the IntelliJ Platform (the host): only what the library calls.
package com.intellij.openapi.fileEditor

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.messages.Topic
import java.util.concurrent.ConcurrentHashMap

class FileEditorManager private constructor(private val project: Project) {
    private val editors = ConcurrentHashMap<VirtualFile, Editor>()
    val openFiles: Array<VirtualFile> get() = editors.keys.toTypedArray()

    /**
     * Returns one Editor, unlike the platform, whose openFile returns an array of file editors.
     */
    fun openFile(file: VirtualFile, focusEditor: Boolean): Editor {
        editors[file]?.let { return it }
        val document = FileDocumentManager.getInstance().getDocument(file) ?: error("Cannot read $file")
        val editor = Editor(project, file, document)
        editors[file] = editor
        println("[editor] opened $file" + if (focusEditor) " (focused)" else "")
        project.messageBus.syncPublisher(FileEditorManagerListener.FILE_EDITOR_MANAGER).fileOpened(this, file)
        return editor
    }

    fun closeFile(file: VirtualFile) {
        if (editors.remove(file) == null) return
        println("[editor] closed $file")
        project.messageBus.syncPublisher(FileEditorManagerListener.FILE_EDITOR_MANAGER).fileClosed(this, file)
    }

    companion object {
        private val instances = ConcurrentHashMap<Project, FileEditorManager>()

        @JvmStatic
        fun getInstance(project: Project): FileEditorManager = instances.getOrPut(project) { FileEditorManager(project) }
    }
}

/**
 * Both methods are abstract here, unlike the platform, where they have empty default bodies, so
 * every listener must implement both.
 */
interface FileEditorManagerListener {
    fun fileOpened(source: FileEditorManager, file: VirtualFile)
    fun fileClosed(source: FileEditorManager, file: VirtualFile)

    companion object {
        @JvmField
        val FILE_EDITOR_MANAGER = Topic("file editor", FileEditorManagerListener::class.java)
    }
}

class OpenFileDescriptor(private val project: Project, private val file: VirtualFile) {
    fun navigate(requestFocus: Boolean) {
        FileEditorManager.getInstance(project).openFile(file, requestFocus)
    }
}
