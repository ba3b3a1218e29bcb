/*
 * Implements lsp4j's LanguageClient, whose handlers return futures or nothing, by calling the
 * suspend functions of IdeLanguageClient in the given scope. Requests with an answer become
 * futures of that answer, and void requests become futures that complete with null. Notifications
 * launch coroutines that nobody waits on. Telemetry, progress and trace calls skip the scope and
 * run directly on the calling thread.
 */
package dev.j_a.ide.lsp.kotlin.services.adapters

import dev.j_a.ide.lsp.api.IdeLanguageClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.future.future
import kotlinx.coroutines.launch
import org.eclipse.lsp4j.ApplyWorkspaceEditParams
import org.eclipse.lsp4j.ConfigurationParams
import org.eclipse.lsp4j.LogTraceParams
import org.eclipse.lsp4j.MessageParams
import org.eclipse.lsp4j.ProgressParams
import org.eclipse.lsp4j.PublishDiagnosticsParams
import org.eclipse.lsp4j.RegistrationParams
import org.eclipse.lsp4j.ShowDocumentParams
import org.eclipse.lsp4j.ShowMessageRequestParams
import org.eclipse.lsp4j.UnregistrationParams
import org.eclipse.lsp4j.WorkDoneProgressCreateParams
import org.eclipse.lsp4j.services.LanguageClient
import java.util.concurrent.CompletableFuture

/** lsp4j's LanguageClient made of an [IdeLanguageClient]; notifications start at once, in the order they came. */
class LanguageClientAdapter(private val client: IdeLanguageClient, private val scope: CoroutineScope) : LanguageClient {
    /**
     * scope.future completes the future with the block's result or exception, and cancelling the
     * scope cancels it.
     */
    private fun <R> request(block: suspend () -> R): CompletableFuture<R> = scope.future { block() }

    /**
     * lsp4j types void replies as CompletableFuture<Void>, so the block runs for its effect and
     * null completes the future.
     */
    private fun done(block: suspend () -> Unit): CompletableFuture<Void?> = scope.future { block(); null }

    private fun notification(block: suspend () -> Unit) {
        // UNDISPATCHED runs the block on the caller's thread up to its first suspension, so
        // notifications start in the order lsp4j delivers them rather than in the dispatcher's
        // order.
        scope.launch(start = CoroutineStart.UNDISPATCHED) { block() }
    }

    override fun applyEdit(params: ApplyWorkspaceEditParams) = request { client.applyEdit(params) }
    override fun registerCapability(params: RegistrationParams) = done { client.registerCapability(params) }
    override fun unregisterCapability(params: UnregistrationParams) = done { client.unregisterCapability(params) }
    /**
     * Called directly, so anything it throws reaches lsp4j instead of the scope.
     */
    override fun telemetryEvent(o: Any) = client.telemetryEvent(o)
    override fun publishDiagnostics(params: PublishDiagnosticsParams) = notification { client.publishDiagnostics(params) }
    override fun showMessage(params: MessageParams) = notification { client.showMessage(params) }
    override fun showMessageRequest(params: ShowMessageRequestParams) = request { client.showMessageRequest(params) }
    override fun showDocument(params: ShowDocumentParams) = request { client.showDocument(params) }
    override fun logMessage(params: MessageParams) = notification { client.logMessage(params) }
    override fun workspaceFolders() = request { client.workspaceFolders() }
    /**
     * The LSP configuration request maps to the client's workspaceConfiguration.
     */
    override fun configuration(params: ConfigurationParams) = request { client.workspaceConfiguration(params) }
    override fun createProgress(params: WorkDoneProgressCreateParams) = done { client.createProgress(params) }
    override fun notifyProgress(params: ProgressParams) = client.notifyProgress(params)
    override fun logTrace(params: LogTraceParams) = client.logTrace(params)
    override fun refreshSemanticTokens() = done { client.refreshSemanticTokens() }
    override fun refreshCodeLenses() = done { client.refreshCodeLenses() }
    override fun refreshInlayHints() = done { client.refreshInlayHints() }
    override fun refreshInlineValues() = done { client.refreshInlineValues() }
    override fun refreshDiagnostics() = done { client.refreshDiagnostics() }
}
