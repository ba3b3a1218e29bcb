/*
 * Defines the topic on which server log and trace messages are announced; both methods default to
 * doing nothing.
 */
package dev.j_a.ide.lsp.api.descriptor

import com.intellij.util.messages.Topic
import org.eclipse.lsp4j.LogTraceParams
import org.eclipse.lsp4j.MessageParams

/** Told of the servers' `window/logMessage` and `$/logTrace`, on the project's message bus. */
interface LanguageServerLogMessageListener {
    fun logMessage(params: MessageParams) {}

    fun logTraceMessage(params: LogTraceParams) {}

    companion object {
        @JvmField
        val TOPIC = Topic("language server log messages", LanguageServerLogMessageListener::class.java)
    }
}
