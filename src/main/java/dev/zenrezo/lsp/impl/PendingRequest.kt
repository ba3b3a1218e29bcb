/*
 * Relays one request's results into a channel. Partial JSON arrays are decoded with gson into
 * itemType element by element; then the final list follows and the channel closes.
 */
package dev.zenrezo.lsp.impl

import com.google.gson.Gson
import com.google.gson.JsonArray
import dev.j_a.ide.lsp.kotlin.services.adapters.CancellationListener
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.SendChannel
import org.eclipse.lsp4j.jsonrpc.messages.Either

/** A request that receives partial results: they are sent, item by item, on [channel]. */
class PendingRequest<T> internal constructor(
    val coroutineScope: CoroutineScope,
    private val token: Either<String, Int>,
    private val channel: SendChannel<T>,
    private val itemType: Class<T>,
    private val gson: Gson,
) {
    /** Sends the final items, where there are any, and closes the channel. */
    fun complete(result: List<T>?) {
        result?.forEach { channel.trySend(it) }
        // Closing ends the receiver's iteration, and any later partial results find the channel
        // closed.
        channel.close()
    }

    /** Sends the partial items; where the channel was closed, nobody waits for them and the listener is told. */
    fun reportPartialResult(results: JsonArray, listener: CancellationListener) {
        for (element in results) {
            // On a closed channel the listener gets the token once, and the rest of the array is
            // never decoded.
            if (channel.trySend(gson.fromJson(element, itemType)).isClosed) {
                listener.requestCancelled(token)
                return
            }
        }
    }
}
