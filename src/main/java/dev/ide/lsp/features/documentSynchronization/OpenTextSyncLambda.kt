package dev.ide.lsp.features.documentSynchronization

import com.intellij.openapi.vfs.VirtualFile
import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.kotlin.services.SuspendingLanguageServer
import org.eclipse.lsp4j.services.LanguageServer

// Synchronizes the file's text with the server
internal fun openTextSync(
    configuration: LanguageServerConfiguration<*>,
    file: VirtualFile
): suspend (SuspendingLanguageServer<out LanguageServer>) -> Unit = { server ->
    TextSync.synchronize(server, configuration, file)
}
