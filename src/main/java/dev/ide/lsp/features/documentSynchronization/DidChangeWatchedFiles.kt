/*
 * Keeps a list of file events and, when invoked with a server, reports them all at once through
 * the workspace service's didChangeWatchedFiles notification.
 */
package dev.ide.lsp.features.documentSynchronization

import dev.j_a.ide.lsp.kotlin.services.SuspendingLanguageServer
import org.eclipse.lsp4j.DidChangeWatchedFilesParams
import org.eclipse.lsp4j.FileEvent
import org.eclipse.lsp4j.services.LanguageServer

internal class DidChangeWatchedFiles(
        private val events: List<FileEvent>
) {
	suspend operator fun invoke(server: SuspendingLanguageServer<out LanguageServer>) {
		server.workspaceService
				.didChangeWatchedFiles(DidChangeWatchedFilesParams(events))
	}
}
