/*
 * Wraps lsp4j's future-returning server services in suspend functions that coroutine callers can
 * await. SuspendingLanguageServerImpl builds one WorkDoneRequests from the sequence and the
 * listener. The text-document service sends every request through it, while notifications go
 * straight to lsp4j. WorkDoneRequests stamps each request with a work-done token and, when the
 * wait is cancelled, reports that token to the listener before rethrowing.
 */
package dev.j_a.ide.lsp.kotlin.services

import dev.j_a.ide.lsp.kotlin.services.adapters.CancellationListener
import dev.j_a.ide.lsp.lsp4j.IntWorkDoneSequence
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.future.await
import org.eclipse.lsp4j.DidChangeConfigurationParams
import org.eclipse.lsp4j.DidChangeTextDocumentParams
import org.eclipse.lsp4j.DidChangeWatchedFilesParams
import org.eclipse.lsp4j.DidCloseTextDocumentParams
import org.eclipse.lsp4j.DidOpenTextDocumentParams
import org.eclipse.lsp4j.DidSaveTextDocumentParams
import org.eclipse.lsp4j.LinkedEditingRangeParams
import org.eclipse.lsp4j.LinkedEditingRanges
import org.eclipse.lsp4j.Location
import org.eclipse.lsp4j.PrepareRenameDefaultBehavior
import org.eclipse.lsp4j.PrepareRenameParams
import org.eclipse.lsp4j.PrepareRenameResult
import org.eclipse.lsp4j.Range
import org.eclipse.lsp4j.ReferenceParams
import org.eclipse.lsp4j.RenameParams
import org.eclipse.lsp4j.WillSaveTextDocumentParams
import org.eclipse.lsp4j.WorkDoneProgressParams
import org.eclipse.lsp4j.WorkspaceEdit
import org.eclipse.lsp4j.jsonrpc.messages.Either3
import org.eclipse.lsp4j.services.LanguageServer
import org.eclipse.lsp4j.services.TextDocumentService
import org.eclipse.lsp4j.services.WorkspaceService
import java.util.concurrent.CompletableFuture

/** The suspending face over [server], whose requests carry work-done tokens from [workDoneSequence]. */
class SuspendingLanguageServerImpl<T : LanguageServer>(
    server: T,
    workDoneSequence: IntWorkDoneSequence,
    cancellationListener: CancellationListener,
) : SuspendingLanguageServer<T> {
    /**
     * Shared by all text-document requests of this server.
     */
    private val requests = WorkDoneRequests(workDoneSequence, cancellationListener)
    private val textDocument = SuspendingTextDocumentService(server.textDocumentService, requests)
    private val workspace = SuspendingWorkspaceService(server.workspaceService)

    override fun getTextDocumentService() = textDocument

    override fun getWorkspaceService() = workspace
}

/** Sends requests with a work-done token; a cancelled request is cancelled at the server and its token told. */
internal class WorkDoneRequests(private val sequence: IntWorkDoneSequence, private val listener: CancellationListener) {
    suspend fun <P : WorkDoneProgressParams, R> send(params: P, request: (P) -> CompletableFuture<R>): R {
        // A token the caller already set is kept. Otherwise a fresh one is drawn and written into
        // params before sending, so the server sees the same token the listener may later get.
        // With no token and the sequence last at 4, the request carries 5.
        val token = params.workDoneToken ?: sequence.next().also { params.workDoneToken = it }
        try {
            // await suspends until the future completes, and cancelling the awaiting coroutine
            // also cancels the future.
            return request(params).await()
        } catch (e: CancellationException) {
            // The exception is rethrown after the listener is told, so the cancellation still
            // reaches the caller.
            listener.requestCancelled(token)
            throw e
        }
    }
}

class SuspendingTextDocumentService internal constructor(
    private val service: TextDocumentService,
    private val requests: WorkDoneRequests,
) {
    /**
     * lsp4j sends these notifications without waiting for a reply, so they need not suspend.
     */
    fun didOpen(params: DidOpenTextDocumentParams) = service.didOpen(params)
    fun didChange(params: DidChangeTextDocumentParams) = service.didChange(params)
    fun didClose(params: DidCloseTextDocumentParams) = service.didClose(params)
    fun didSave(params: DidSaveTextDocumentParams) = service.didSave(params)
    fun willSave(params: WillSaveTextDocumentParams) = service.willSave(params)

    /**
     * Either3 carries the three shapes a prepareRename reply can take; a null reply passes through
     * unchanged.
     */
    suspend fun prepareRename(params: PrepareRenameParams): Either3<Range, PrepareRenameResult, PrepareRenameDefaultBehavior>? =
        requests.send(params, service::prepareRename)

    suspend fun rename(params: RenameParams): WorkspaceEdit? = requests.send(params, service::rename)

    suspend fun linkedEditingRange(params: LinkedEditingRangeParams): LinkedEditingRanges? =
        requests.send(params, service::linkedEditingRange)

    suspend fun references(params: ReferenceParams): List<Location>? = requests.send(params) { service.references(it) }
}

/**
 * Holds only notifications, so it takes no WorkDoneRequests.
 */
class SuspendingWorkspaceService internal constructor(private val service: WorkspaceService) {
    fun didChangeWatchedFiles(params: DidChangeWatchedFilesParams) = service.didChangeWatchedFiles(params)
    fun didChangeConfiguration(params: DidChangeConfigurationParams) = service.didChangeConfiguration(params)
}
