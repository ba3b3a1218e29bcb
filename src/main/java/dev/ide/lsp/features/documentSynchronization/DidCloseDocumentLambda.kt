package dev.ide.lsp.features.documentSynchronization

import dev.j_a.ide.lsp.api.uri.DocumentUri
import dev.j_a.ide.lsp.api.uri.DocumentUris
import dev.j_a.ide.lsp.kotlin.services.SuspendingLanguageServer
import org.eclipse.lsp4j.DidCloseTextDocumentParams
import org.eclipse.lsp4j.services.LanguageServer

// Sends textDocument/didClose for the given document to the server
internal fun didCloseDocument(
    uri: DocumentUri
): suspend (SuspendingLanguageServer<out LanguageServer>) -> Unit = { server ->
    val params = DidCloseTextDocumentParams(DocumentUris.asIdentifier(uri))
    server.textDocumentService.didClose(params)
}
