/*
 * Holds a document URI and, when invoked, sends a didClose notification for that document to the
 * server.
 */
package dev.ide.lsp.features.documentSynchronization

import dev.j_a.ide.lsp.api.uri.DocumentUri
import dev.j_a.ide.lsp.api.uri.DocumentUris
import dev.j_a.ide.lsp.kotlin.services.SuspendingLanguageServer
import org.eclipse.lsp4j.DidCloseTextDocumentParams
import org.eclipse.lsp4j.services.LanguageServer

private class DidClose(
        private val uri: DocumentUri
) {
	suspend operator fun invoke(server: SuspendingLanguageServer<out LanguageServer>) {
		// DocumentUris converts the URI into the text document identifier that the close params
		// need.
		server.textDocumentService.didClose(DidCloseTextDocumentParams(DocumentUris.asIdentifier(uri)))
	}
}
