// Stand-in of the IntelliJ Platform (the host): only what the library calls.
package com.intellij.openapi.vfs

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.vfs.newvfs.events.VFileContentChangeEvent
import com.intellij.openapi.vfs.newvfs.events.VFileCreateEvent
import com.intellij.openapi.vfs.newvfs.events.VFileDeleteEvent
import com.intellij.openapi.vfs.newvfs.events.VFileEvent
import java.io.File

class VirtualFile(path: String) {
    val path: String = File(path).absolutePath
    val url get() = "file://$path"
    val name: String get() = File(path).name
    val extension: String? get() = File(path).extension.ifEmpty { null }
    val isValid get() = File(path).exists()

    fun contentsToByteArray(): ByteArray = File(path).readBytes()

    fun setBinaryContent(content: ByteArray) {
        val created = !isValid
        File(path).writeBytes(content)
        // Only an after event is published, with no before event and no write-action check, unlike
        // the platform.
        fire(if (created) VFileCreateEvent(this) else VFileContentChangeEvent(this))
    }

    fun delete(requestor: Any?) {
        File(path).delete()
        fire(VFileDeleteEvent(this))
    }

    private fun fire(event: VFileEvent) {
        ApplicationManager.getApplication().messageBus.syncPublisher(VirtualFileManager.VFS_CHANGES).after(listOf(event))
    }

    override fun equals(other: Any?) = other is VirtualFile && other.path == path
    override fun hashCode() = path.hashCode()
    override fun toString() = path
}
