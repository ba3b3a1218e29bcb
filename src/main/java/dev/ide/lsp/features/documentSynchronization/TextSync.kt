/*
 * Sends didOpen for one file. When the file has no document, nothing is sent. Otherwise the item
 * carries the server's URI for the file, the descriptor's language id, the document's modification
 * stamp cut to an Int as the version, and the document's full text.
 */
package dev.ide.lsp.features.documentSynchronization

import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.vfs.VirtualFile
import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.kotlin.services.SuspendingLanguageServer
import org.eclipse.lsp4j.DidOpenTextDocumentParams
import org.eclipse.lsp4j.TextDocumentItem
import org.eclipse.lsp4j.services.LanguageServer

internal object TextSync {
    /** Opens the file's document at the server (didOpen), with its language id, version and text. */
    fun synchronize(server: SuspendingLanguageServer<out LanguageServer>, configuration: LanguageServerConfiguration<*>, file: VirtualFile) {
        val document = FileDocumentManager.getInstance().getDocument(file) ?: return
        val item = TextDocumentItem(
            configuration.uriFromClient(file).uri,
            configuration.descriptor.getLanguageId(file),
            document.modificationStamp.toInt(),
            document.text
        )
        server.textDocumentService.didOpen(DidOpenTextDocumentParams(item))
    }
}
