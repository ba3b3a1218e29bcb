package dev.zenrezo.lsp.impl

import com.intellij.openapi.vfs.VirtualFile
import dev.j_a.ide.lsp.api.uri.DocumentUri
import java.net.URI
import java.nio.file.Path

/** Turns the IDE's file URLs (`file:///a/b`) into the servers' URIs and back. */
object ServerDocumentUriProvider {
    fun fromClient(file: VirtualFile) = DocumentUri(file.url, Path.of(file.path).toUri().toString())

    fun fromServer(uri: String) = DocumentUri("file://" + Path.of(URI(uri)), uri)
}
