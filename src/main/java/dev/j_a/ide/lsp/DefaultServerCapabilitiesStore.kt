/*
 * Records a server's initialize capabilities and its dynamic registrations and answers whether a
 * feature is available for a file. A feature counts as supported when its static test passes on
 * the capabilities or when some registration of its method applies to the file. Registrations are
 * keyed by id, and every register and unregister is passed on to the listeners in the order they
 * were added.
 */
package dev.j_a.ide.lsp

import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.intellij.openapi.vfs.VirtualFile
import dev.ide.lsp.features.documentSynchronization.matchesGlob
import dev.j_a.ide.lsp.api.serverCapabilities.ServerCapabilitiesStore
import dev.j_a.ide.lsp.api.serverCapabilities.ServerFeature
import dev.zenrezo.lsp.impl.ServerDocumentUriProvider
import org.eclipse.lsp4j.DocumentFilter
import org.eclipse.lsp4j.Registration
import org.eclipse.lsp4j.ServerCapabilities
import org.eclipse.lsp4j.Unregistration
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/** A server's static capabilities and dynamic registrations; a document selector's scheme and pattern limit a registration. */
class DefaultServerCapabilitiesStore(
    private val gson: Gson,
    private val uriProvider: ServerDocumentUriProvider,
) : ServerCapabilitiesStore {
    override var serverCapabilities = ServerCapabilities()
    /**
     * Keyed by registration id, so registering the same id again replaces the earlier
     * registration.
     */
    private val registrations = ConcurrentHashMap<String, Registration>()
    private val listeners = CopyOnWriteArrayList<(String, Any?, Boolean) -> Unit>()

    override fun register(registration: Registration) {
        registrations[registration.id] = registration
        // Listeners get the method and the raw registerOptions, and are called on the caller's
        // thread after the map has been updated.
        listeners.forEach { it(registration.method, registration.registerOptions, true) }
    }

    override fun unregister(unregistration: Unregistration) {
        val registration = registrations.remove(unregistration.id) ?: return
        // Unregistering an unknown id does nothing and tells no listener; a known id is reported
        // with null options.
        listeners.forEach { it(registration.method, null, false) }
    }

    override fun addRegistrationListener(listener: (method: String, options: Any?, registered: Boolean) -> Unit) {
        listeners += listener
    }

    /**
     * With a null file, any registration of the feature's method is enough, whatever its document
     * selector says.
     */
    override fun isSupported(file: VirtualFile?, feature: ServerFeature): Boolean =
        feature.isStatic(serverCapabilities) ||
            registrations.values.any { it.method == feature.method && (file == null || appliesTo(it.registerOptions, file)) }

    private fun appliesTo(options: Any?, file: VirtualFile): Boolean {
        // Options without a documentSelector array apply to every file.
        val selector = (options as? JsonObject)?.get("documentSelector")?.takeIf { it.isJsonArray } ?: return true
        val uri = uriProvider.fromClient(file).uri
        // A file qualifies when any one filter matches it. Within a filter, a missing scheme or
        // pattern places no limit, so a filter with scheme file matches a URI starting with file:,
        // whatever its path.
        return selector.asJsonArray.any { element: JsonElement ->
            val filter = gson.fromJson(element, DocumentFilter::class.java)
            (filter.scheme == null || uri.startsWith(filter.scheme + ":")) &&
                (filter.pattern == null || matchesGlob(filter.pattern, Path.of(file.path)))
        }
    }
}
