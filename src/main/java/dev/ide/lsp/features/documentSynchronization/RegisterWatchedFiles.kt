package dev.ide.lsp.features.documentSynchronization

import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import kotlinx.coroutines.CoroutineScope
import org.eclipse.lsp4j.DidChangeWatchedFilesRegistrationOptions

internal class RegisterWatchedFiles(
        @Suppress("RedundantVisibilityModifier")
        private val manager: WatchedFilesManager,
        @Suppress("RedundantVisibilityModifier")
        private val configuration: LanguageServerConfiguration<*>,
        @Suppress("RedundantVisibilityModifier")
        private val options: DidChangeWatchedFilesRegistrationOptions
) {
	suspend operator fun invoke(scope: CoroutineScope) {
		manager.registerWatchers(configuration, manager.clientId, options.watchers)
	}
}
