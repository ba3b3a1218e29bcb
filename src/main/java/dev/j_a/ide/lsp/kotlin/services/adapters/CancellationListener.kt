/*
 * Callback that receives the string-or-integer token of a request once that request has been
 * cancelled.
 */
package dev.j_a.ide.lsp.kotlin.services.adapters

import org.eclipse.lsp4j.jsonrpc.messages.Either

/** Told when a request that carries a work-done token is cancelled. */
interface CancellationListener {
    fun requestCancelled(token: Either<String, Int>)
}
