/*
 * Adapts ServerManager.stopServers into a suspend lambda over a CoroutineScope, passing the given
 * server holders; the scope is unused.
 */
package dev.zenrezo.lsp.impl

import kotlinx.coroutines.CoroutineScope
import org.eclipse.lsp4j.services.LanguageServer

internal class ServerStopLambda(
    private val manager: ServerManager,
    private val servers: List<ServerHolder<LanguageServer>>,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        manager.stopServers(servers)
    }
}
