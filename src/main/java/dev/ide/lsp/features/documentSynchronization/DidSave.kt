/*
 * Wraps ready-made didSave params and, when invoked, passes them as they are to the server's text
 * document service, so the caller fills in any saved text.
 */
package dev.ide.lsp.features.documentSynchronization

import dev.j_a.ide.lsp.kotlin.services.SuspendingLanguageServer
import org.eclipse.lsp4j.DidSaveTextDocumentParams
import org.eclipse.lsp4j.services.LanguageServer

internal class DidSave(
        private val params: DidSaveTextDocumentParams
) {
	suspend operator fun invoke(server: SuspendingLanguageServer<out LanguageServer>) {
		server.textDocumentService.didSave(params)
	}
}
