/*
 * Wraps a suspend request function and its partial-result params as a coroutine body; the
 * CoroutineScope argument is ignored.
 */
package dev.zenrezo.lsp.impl

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import org.eclipse.lsp4j.PartialResultParams

internal class PartialResultLambda(
    private val function: suspend (PartialResultParams) -> Unit,
    private val params: PartialResultParams,
    private val channel: Channel<*>
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        try {
            function(params)
        } catch (e: Throwable) {
            // Closing the channel on failure lets receivers stop waiting for more items, then the
            // same error is rethrown unchanged.
            channel.close()
            throw e
        }
    }
}
