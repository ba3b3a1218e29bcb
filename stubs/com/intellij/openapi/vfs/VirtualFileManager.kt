// Stand-in of the IntelliJ Platform (the host): only what the library calls.
package com.intellij.openapi.vfs

import com.intellij.openapi.vfs.newvfs.BulkFileListener
import com.intellij.util.messages.Topic

class VirtualFileManager private constructor() {
    fun findFileByUrl(url: String): VirtualFile? =
        if (url.startsWith("file://")) VirtualFile(url.removePrefix("file://")).takeIf { it.isValid } else null

    companion object {
        @JvmField
        val VFS_CHANGES = Topic("VFS changes", BulkFileListener::class.java)
        private val instance = VirtualFileManager()

        @JvmStatic
        fun getInstance() = instance
    }
}
