// Stand-in of the IntelliJ Platform (the host): only what the library calls.
package com.intellij.openapi.vfs.newvfs.events

import com.intellij.openapi.vfs.VirtualFile

/**
 * Holds only the file, unlike the platform's events, which also hold the requestor.
 */
abstract class VFileEvent(val file: VirtualFile)
class VFileCreateEvent(file: VirtualFile) : VFileEvent(file)
class VFileContentChangeEvent(file: VirtualFile) : VFileEvent(file)
class VFileDeleteEvent(file: VirtualFile) : VFileEvent(file)
