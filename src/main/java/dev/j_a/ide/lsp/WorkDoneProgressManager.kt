/*
 * Shows a server's work-done progress as background indicators, keyed by the progress token.
 * create reserves a token, begin starts an indicator for it, report updates its text and fraction,
 * and end removes it and stops the indicator. When the user cancels a cancellable indicator, the
 * entry is removed and the server is told through cancelProgress; cancel and cancelAll only stop
 * indicators on the client side. Tokens are either strings or numbers, as the protocol allows.
 */
package dev.j_a.ide.lsp

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.progress.impl.BackgroundableProcessIndicator
import com.intellij.openapi.project.Project
import org.eclipse.lsp4j.jsonrpc.messages.Either
import java.util.concurrent.ConcurrentHashMap

/** Shows a server's work-done progress; a user's cancel calls [cancelProgress] with its token. */
class WorkDoneProgressManager(
    private val project: Project,
    private val cancelProgress: (Either<String, Int>) -> Unit,
) {
    /**
     * Holds the token's indicator, which stays null from create until begin.
     */
    private class Progress {
        var indicator: BackgroundableProcessIndicator? = null
    }

    /**
     * Safe to update from several threads; an entry is removed by end, by cancel, or by a user's
     * cancel.
     */
    private val progresses = ConcurrentHashMap<Either<String, Int>, Progress>()

    fun create(token: Either<String, Int>) {
        progresses.putIfAbsent(token, Progress())
    }

    fun begin(token: Either<String, Int>, title: String, message: String?, cancellable: Boolean, percentage: Int?) {
        // begin works without an earlier create, since the entry is created on demand.
        val progress = progresses.computeIfAbsent(token) { Progress() }
        // A second begin for the same token stops the previous indicator before replacing it.
        progress.indicator?.stop()
        val indicator = object : BackgroundableProcessIndicator(project, title, cancellable) {
            override fun cancel() {
                if (!isCancellable) return
                super.cancel()
                // Only the call that removes the entry stops the indicator and notifies the
                // server, so repeated cancels send a single notice.
                if (progresses.remove(token) != null) {
                    stop()
                    cancelProgress(token)
                }
            }
        }
        progress.indicator = indicator
        indicator.start()
        update(indicator, message, percentage)
    }

    fun report(token: Either<String, Int>, message: String?, cancellable: Boolean, percentage: Int?) {
        // A report for a token that was never begun or has already ended is only logged at debug
        // level.
        val indicator = progresses[token]?.indicator ?: return LOG.debug("Report for unknown progress $token")
        update(indicator, message, percentage)
    }

    fun end(token: Either<String, Int>, message: String?) {
        val indicator = progresses.remove(token)?.indicator ?: return LOG.debug("End of unknown progress $token")
        if (message != null) indicator.text = message
        indicator.stop()
    }

    /** Closes the progress without telling the server, as for a request that was cancelled. */
    fun cancel(token: Either<String, Int>) {
        // Unknown tokens and tokens that have no indicator yet are ignored.
        progresses.remove(token)?.indicator?.stop()
    }

    fun cancelAll() {
        // Goes through cancel, so the server is not told about these.
        progresses.keys.forEach(::cancel)
    }

    private fun update(indicator: BackgroundableProcessIndicator, message: String?, percentage: Int?) {
        if (message != null) indicator.text = message
        // Percentages map onto the indicator's 0 to 1 fraction, so 40 becomes 0.4.
        if (percentage != null) indicator.fraction = percentage / 100.0
    }

    private companion object {
        val LOG = Logger.getInstance(WorkDoneProgressManager::class.java)
    }
}
