/*
 * Bundles the pieces of one started server and serves them through LanguageServerConfiguration.
 * Requests run as async jobs in serverScope against a suspending wrapper. That wrapper draws
 * work-done tokens from the client's sequence and reports cancellations to the client.
 * Partial-result requests register a PendingRequest under their token in pendingRequests and
 * stream items through a channel; the entry is removed when the request ends.
 */
package dev.zenrezo.lsp.impl

import com.google.gson.Gson
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.VirtualFile
import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.clientCapabilities.ClientFeature
import dev.j_a.ide.lsp.api.clientCapabilities.contains
import dev.j_a.ide.lsp.api.descriptor.LanguageServerDescriptor
import dev.j_a.ide.lsp.api.serverCapabilities.ServerFeature
import dev.j_a.ide.lsp.kotlin.services.SuspendingLanguageServer
import dev.j_a.ide.lsp.kotlin.services.SuspendingLanguageServerImpl
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import org.eclipse.lsp4j.ClientCapabilities
import org.eclipse.lsp4j.PartialResultParams
import org.eclipse.lsp4j.ServerInfo
import org.eclipse.lsp4j.jsonrpc.messages.Either
import org.eclipse.lsp4j.services.LanguageServer
import java.util.concurrent.ConcurrentHashMap

/** One running language server: its process, lsp4j proxy, scope and client. */
class ManagedLanguageServer<T : LanguageServer>(
    override val descriptor: LanguageServerDescriptor<T>,
    val serverScope: CoroutineScope,
    val languageServer: T,
    val client: ProjectLanguageClient,
    private val clientCapabilities: ClientCapabilities,
    internal val process: Process,
    private val gson: Gson,
) : LanguageServerConfiguration<T> {
    /**
     * Keyed by partial-result token; an entry lives only while its request runs.
     */
    val pendingRequests = ConcurrentHashMap<Either<String, Int>, PendingRequest<*>>()
    private val suspendingServer = SuspendingLanguageServerImpl(languageServer, client.workDoneSequence, client)
    override val disposable = Disposer.newDisposable()
    override val logger get() = descriptor.serverSupport.logger
    override var serverInfo: ServerInfo? = null
        internal set
    /**
     * Falls back to utf-16, the LSP default, when the server named no encoding.
     */
    override val positionEncoding get() = client.serverCapabilitiesStore.serverCapabilities.positionEncoding ?: "utf-16"

    /**
     * Supported only when this client advertises the client feature and the server supports the
     * server feature for the file.
     */
    override fun isSupported(file: VirtualFile?, serverFeature: ServerFeature, clientFeature: ClientFeature) =
        clientFeature in clientCapabilities && client.serverCapabilitiesStore.isSupported(file, serverFeature)

    /**
     * Returns a Deferred at once; the request runs in serverScope, so cancelling that scope
     * cancels it.
     */
    override fun <R> sendRequest(request: suspend (SuspendingLanguageServer<T>) -> R) = serverScope.async { request(suspendingServer) }

    override fun uriFromClient(file: VirtualFile) = ServerDocumentUriProvider.fromClient(file)

    override fun uriFromServer(uri: String) = ServerDocumentUriProvider.fromServer(uri)

    /** Sends a request that asks for partial results; its items, partial then final, arrive on the channel. */
    fun <P : PartialResultParams, E> requestPartialResults(
        params: P,
        itemType: Class<E>,
        request: suspend (SuspendingLanguageServer<T>, P) -> List<E>?,
    ): ReceiveChannel<E> {
        // Drawn from the same counter as work-done tokens, so it differs from every token that
        // counter has issued.
        val token = client.workDoneSequence.next()
        params.partialResultToken = token
        // With unlimited capacity, trySend only fails once the channel is closed.
        val channel = Channel<E>(Channel.UNLIMITED)
        val pending = PendingRequest(serverScope, token, channel, itemType, gson)
        // Registered before launch, so a partial result that arrives early finds its entry.
        pendingRequests[token] = pending
        serverScope.launch {
            try {
                PartialResultLambda({ pending.complete(request(suspendingServer, params)) }, params, channel).invoke(this)
            } catch (e: Exception) {
                logger.warn("Request with partial results failed", e)
            } finally {
                pendingRequests.remove(token)
            }
        }
        return channel
    }
}
