/*
 * Pairs a document's URI in the IDE's form with its form on the server.
 */
package dev.j_a.ide.lsp.api.uri

import org.eclipse.lsp4j.TextDocumentIdentifier

/** A document's URI as the IDE knows it ([clientUri]) and as the server knows it ([uri]). */
data class DocumentUri(val clientUri: String, val uri: String)

object DocumentUris {
    fun asIdentifier(uri: DocumentUri) = TextDocumentIdentifier(uri.uri)
}
