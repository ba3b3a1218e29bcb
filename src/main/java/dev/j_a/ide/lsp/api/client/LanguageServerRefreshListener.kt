/*
 * Defines the topic that asks editors to redraw a server's results, and a helper that publishes to
 * it.
 */
package dev.j_a.ide.lsp.api.client

import com.intellij.openapi.project.Project
import com.intellij.util.messages.Topic
import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.uri.DocumentUri

/** Told when the editors must refresh what a server shows in them, on the project's message bus. */
interface LanguageServerRefreshListener {
    enum class EditorRefreshReason {
        /**
         * Names the kind of result to redraw.
         */
        TextDocumentPushDiagnostics, SemanticTokens, CodeLenses, InlayHints, InlayValues, WorkspaceDiagnostics
    }

    /** [uri] is the one document to refresh, or null for all of the server's documents. */
    fun refresh(configuration: LanguageServerConfiguration<*>, reason: EditorRefreshReason, uri: DocumentUri?)

    companion object {
        @JvmField
        val TOPIC = Topic("language server refresh", LanguageServerRefreshListener::class.java)

        fun publishRefresh(project: Project, configuration: LanguageServerConfiguration<*>, reason: EditorRefreshReason, uri: DocumentUri?) {
            // A sync publisher calls the subscribed listeners right away, on the calling thread.
            project.messageBus.syncPublisher(TOPIC).refresh(configuration, reason, uri)
        }
    }
}
