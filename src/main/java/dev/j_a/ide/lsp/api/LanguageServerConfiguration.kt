/*
 * Gives features one handle to a running server. Through it they read the server's descriptor,
 * identity, logger and position encoding, ask whether both sides support a feature for a file,
 * queue requests in call order, and translate document URIs between the IDE's form and the
 * server's.
 */
package dev.j_a.ide.lsp.api

import com.intellij.openapi.Disposable
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.vfs.VirtualFile
import dev.j_a.ide.lsp.api.clientCapabilities.ClientFeature
import dev.j_a.ide.lsp.api.descriptor.LanguageServerDescriptor
import dev.j_a.ide.lsp.api.serverCapabilities.ServerFeature
import dev.j_a.ide.lsp.api.uri.DocumentUri
import dev.j_a.ide.lsp.kotlin.services.SuspendingLanguageServer
import kotlinx.coroutines.Deferred
import org.eclipse.lsp4j.ServerInfo
import org.eclipse.lsp4j.services.LanguageServer

/** One running language server as the features see it. */
interface LanguageServerConfiguration<T : LanguageServer> {
    /**
     * The descriptor this server was started from.
     */
    val descriptor: LanguageServerDescriptor<T>

    /** Disposed when the server stops. */
    val disposable: Disposable
    val logger: Logger
    val serverInfo: ServerInfo?

    /** The encoding of the server's positions: the one it chose, else utf-16. */
    val positionEncoding: String

    /** True when the client advertises [clientFeature] and the server supports [serverFeature] for [file]. */
    fun isSupported(file: VirtualFile?, serverFeature: ServerFeature, clientFeature: ClientFeature): Boolean

    /** Sends requests and notifications to the server, one after the other in the order of the calls. */
    fun <R> sendRequest(request: suspend (SuspendingLanguageServer<T>) -> R): Deferred<R>

    /**
     * Gives both forms of the file's URI; requests use the uri part.
     */
    fun uriFromClient(file: VirtualFile): DocumentUri

    /**
     * Turns a URI received from the server back into the pair of forms.
     */
    fun uriFromServer(uri: String): DocumentUri
}
