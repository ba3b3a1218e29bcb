/*
 * Holds a watched-files registration and, when invoked, hands its watcher list, the server
 * configuration and the manager's own client id to the manager for registration.
 */
package dev.ide.lsp.features.documentSynchronization

import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import kotlinx.coroutines.CoroutineScope
import org.eclipse.lsp4j.DidChangeWatchedFilesRegistrationOptions

internal class RegisterWatchedFiles(
        private val manager: WatchedFilesManager,
        private val configuration: LanguageServerConfiguration<*>,
        private val options: DidChangeWatchedFilesRegistrationOptions
) {
	suspend operator fun invoke(scope: CoroutineScope) {
		manager.registerWatchers(configuration, manager.clientId, options.watchers)
	}
}
