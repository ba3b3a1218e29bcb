/*
 * Counts up atomically, so concurrent callers get distinct tokens, starting at 1, each wrapped as
 * the integer side of Either.
 */
package dev.j_a.ide.lsp.lsp4j

import org.eclipse.lsp4j.jsonrpc.messages.Either
import java.util.concurrent.atomic.AtomicInteger

/** Hands out the integer tokens that the client's requests carry (work-done and partial-result tokens). */
class IntWorkDoneSequence {
    private val last = AtomicInteger()

    fun next(): Either<String, Int> = Either.forRight(last.incrementAndGet())
}
