/*
 * Declares the calls a server can make on the IDE, grouped as document tracking, registrations and
 * edits, messages and progress, workspace queries, and refresh requests. Most calls are
 * suspending, so whoever answers the server can wait for dialogs or edits on the IDE's side.
 * telemetryEvent, notifyProgress and logTrace return nothing and do not suspend.
 */
package dev.j_a.ide.lsp.api

import com.intellij.openapi.vfs.VirtualFile
import dev.j_a.ide.lsp.api.uri.DocumentUri
import dev.j_a.ide.lsp.lsp4j.IntWorkDoneSequence
import org.eclipse.lsp4j.ApplyWorkspaceEditParams
import org.eclipse.lsp4j.ApplyWorkspaceEditResponse
import org.eclipse.lsp4j.ConfigurationParams
import org.eclipse.lsp4j.LogTraceParams
import org.eclipse.lsp4j.MessageActionItem
import org.eclipse.lsp4j.MessageParams
import org.eclipse.lsp4j.ProgressParams
import org.eclipse.lsp4j.PublishDiagnosticsParams
import org.eclipse.lsp4j.RegistrationParams
import org.eclipse.lsp4j.ShowDocumentParams
import org.eclipse.lsp4j.ShowDocumentResult
import org.eclipse.lsp4j.ShowMessageRequestParams
import org.eclipse.lsp4j.UnregistrationParams
import org.eclipse.lsp4j.WorkDoneProgressCreateParams
import org.eclipse.lsp4j.WorkspaceFolder

/** The IDE's side of the protocol: suspending counterparts of lsp4j's LanguageClient. */
interface IdeLanguageClient {
    /** Work-done tokens for the client's own requests. */
    val workDoneSequence: IntWorkDoneSequence

    /**
     * Whether the document at this URI is currently kept in step with the server.
     */
    fun isManaged(uri: DocumentUri): Boolean

    /** Starts keeping [file] in step with the server; false when it already was. */
    fun manage(file: VirtualFile): Boolean

    /**
     * The counterpart of manage, for a URI; false reports that the document was not being managed.
     */
    fun unmanage(uri: DocumentUri): Boolean

    suspend fun registerCapability(params: RegistrationParams)
    suspend fun unregisterCapability(params: UnregistrationParams)
    suspend fun applyEdit(params: ApplyWorkspaceEditParams): ApplyWorkspaceEditResponse
    /**
     * Takes an arbitrary JSON-derived object and does not suspend.
     */
    fun telemetryEvent(o: Any)
    suspend fun publishDiagnostics(params: PublishDiagnosticsParams)
    suspend fun showMessage(params: MessageParams)
    suspend fun showMessageRequest(params: ShowMessageRequestParams): MessageActionItem?
    suspend fun showDocument(params: ShowDocumentParams): ShowDocumentResult
    suspend fun workspaceFolders(): List<WorkspaceFolder>
    /**
     * The protocol expects one result for each requested item, in the same order; a null stands
     * for an item without a value.
     */
    suspend fun workspaceConfiguration(params: ConfigurationParams): List<Any?>
    suspend fun createProgress(params: WorkDoneProgressCreateParams)
    /**
     * Does not suspend, so progress notices are handled as they arrive.
     */
    fun notifyProgress(params: ProgressParams)
    suspend fun logMessage(params: MessageParams)
    fun logTrace(params: LogTraceParams)
    suspend fun refreshSemanticTokens()
    suspend fun refreshCodeLenses()
    suspend fun refreshInlayHints()
    suspend fun refreshInlineValues()
    suspend fun refreshDiagnostics()
}
