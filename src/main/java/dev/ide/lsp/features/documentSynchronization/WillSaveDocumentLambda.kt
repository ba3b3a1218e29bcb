package dev.ide.lsp.features.documentSynchronization

import dev.j_a.ide.lsp.kotlin.services.SuspendingLanguageServer
import org.eclipse.lsp4j.WillSaveTextDocumentParams
import org.eclipse.lsp4j.services.LanguageServer

// Sends textDocument/willSave with the given parameters to the server
internal fun willSaveDocument(
    params: WillSaveTextDocumentParams
): suspend (SuspendingLanguageServer<out LanguageServer>) -> Unit = { server ->
    server.textDocumentService.willSave(params)
}
