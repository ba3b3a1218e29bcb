/*
 * Adds four nullable fields to lsp4j's DiagnosticCapabilities, all unset until a caller fills
 * them.
 */
package dev.j_a.ide.lsp.impl

import org.eclipse.lsp4j.DiagnosticCapabilities
import org.eclipse.lsp4j.DiagnosticsTagSupport
import org.eclipse.lsp4j.jsonrpc.messages.Either

/** The `textDocument.diagnostic` capabilities with the fields that LSP 3.17 shares with publishDiagnostics. */
class ExtendedDiagnosticCapabilities : DiagnosticCapabilities() {
    var relatedInformation: Boolean? = null
    var codeDescriptionSupport: Boolean? = null
    var dataSupport: Boolean? = null
    /**
     * One field holds either a bare Boolean or a DiagnosticsTagSupport object.
     */
    var tagSupport: Either<Boolean, DiagnosticsTagSupport>? = null
}
