// Stand-in of the IntelliJ Platform (the host): only what the library calls.
package com.intellij.openapi.vfs.newvfs

import com.intellij.openapi.vfs.newvfs.events.VFileEvent

interface BulkFileListener {
    /**
     * No before method, unlike the platform's listener.
     */
    fun after(events: List<VFileEvent>)
}
