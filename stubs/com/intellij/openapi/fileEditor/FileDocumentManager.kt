// Stand-in of the IntelliJ Platform (the host): only what the library calls.
package com.intellij.openapi.fileEditor

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.editor.Document
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.messages.Topic
import java.util.concurrent.ConcurrentHashMap

class FileDocumentManager private constructor() {
    private val documents = ConcurrentHashMap<VirtualFile, Document>()

    fun getDocument(file: VirtualFile): Document? =
        documents[file] ?: if (file.isValid) documents.getOrPut(file) { Document(String(file.contentsToByteArray())) } else null

    fun getFile(document: Document): VirtualFile? = documents.entries.firstOrNull { it.value === document }?.key

    fun saveDocument(document: Document) {
        val file = getFile(document) ?: return
        val publisher = ApplicationManager.getApplication().messageBus.syncPublisher(FileDocumentManagerListener.TOPIC)
        publisher.beforeDocumentSaving(document)
        // Writes even an unchanged document, unlike the platform, which saves only documents with
        // unsaved changes.
        file.setBinaryContent(document.text.toByteArray())
        publisher.afterDocumentSaved(document)
    }

    companion object {
        private val instance = FileDocumentManager()

        @JvmStatic
        fun getInstance() = instance
    }
}

interface FileDocumentManagerListener {
    fun beforeDocumentSaving(document: Document)
    fun afterDocumentSaved(document: Document)

    companion object {
        @JvmField
        val TOPIC = Topic("file document sync", FileDocumentManagerListener::class.java)
    }
}
