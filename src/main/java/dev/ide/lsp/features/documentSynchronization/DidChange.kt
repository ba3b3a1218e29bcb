/*
 * Captures one document's versioned identifier and its content change events and, when invoked,
 * forwards them to the server as a single didChange notification.
 */
package dev.ide.lsp.features.documentSynchronization

import dev.j_a.ide.lsp.kotlin.services.SuspendingLanguageServer
import org.eclipse.lsp4j.DidChangeTextDocumentParams
import org.eclipse.lsp4j.TextDocumentContentChangeEvent
import org.eclipse.lsp4j.VersionedTextDocumentIdentifier
import org.eclipse.lsp4j.services.LanguageServer

internal class DidChange(
        private val identifier: VersionedTextDocumentIdentifier,
        private val changes: List<TextDocumentContentChangeEvent>
) {
	suspend operator fun invoke(server: SuspendingLanguageServer<out LanguageServer>) {
		// All changes go out together in list order, under the identifier's single version.
		server.textDocumentService.didChange(DidChangeTextDocumentParams(identifier, changes))
	}
}
