/*
 * Names server features, each with a protocol method and a test of the static capabilities, and
 * declares the store that combines those tests with dynamic registrations.
 */
package dev.j_a.ide.lsp.api.serverCapabilities

import com.intellij.openapi.vfs.VirtualFile
import org.eclipse.lsp4j.Registration
import org.eclipse.lsp4j.ServerCapabilities
import org.eclipse.lsp4j.Unregistration
import org.eclipse.lsp4j.jsonrpc.messages.Either

/** A feature that a server supports statically (its initialize result) or by dynamic registration of [method]. */
class ServerFeature(val method: String, internal val isStatic: (ServerCapabilities) -> Boolean)

object ServerFeatures {
    object Workspace {
        /**
         * The static test always passes, so only the client side and registrations limit this
         * feature.
         */
        val didChangeConfiguration = ServerFeature("workspace/didChangeConfiguration") { true }
    }

    object TextDocument {
        val rename = ServerFeature("textDocument/rename") { it.renameProvider.enabled() }
        /**
         * Only an options object with prepareProvider true counts; a plain true for rename does
         * not enable prepareRename.
         */
        val prepareRename = ServerFeature("textDocument/prepareRename") { it.renameProvider?.right?.prepareProvider == true }
        val linkedEditingRange = ServerFeature("textDocument/linkedEditingRange") { it.linkedEditingRangeProvider.enabled() }
    }

    /**
     * A null value means off, an options object means on, and a boolean means its own value.
     */
    private fun Either<Boolean, *>?.enabled() = this != null && (isRight || left)
}

/** The server's static capabilities and its dynamic registrations. */
interface ServerCapabilitiesStore {
    var serverCapabilities: ServerCapabilities

    fun register(registration: Registration)

    fun unregister(unregistration: Unregistration)

    fun isSupported(file: VirtualFile?, feature: ServerFeature): Boolean

    /** [listener] is told of each registration (registered true) and unregistration (false, no options). */
    fun addRegistrationListener(listener: (method: String, options: Any?, registered: Boolean) -> Unit)
}
