/*
 * Volatile makes a server set or cleared on one thread visible to readers on other threads.
 */
package dev.zenrezo.lsp.impl

import dev.j_a.ide.lsp.api.descriptor.LanguageServerDescriptor
import org.eclipse.lsp4j.services.LanguageServer

/** A descriptor handed in, and its server while it runs. */
class ServerHolder<T : LanguageServer>(val descriptor: LanguageServerDescriptor<T>) {
    @Volatile
    var server: ManagedLanguageServer<T>? = null
        internal set
}
