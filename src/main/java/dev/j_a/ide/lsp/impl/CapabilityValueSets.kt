/*
 * Lists every constant of four lsp4j enums, in declaration order, as the value sets that the
 * client capabilities advertise.
 */
package dev.j_a.ide.lsp.impl

import org.eclipse.lsp4j.CompletionItemKind
import org.eclipse.lsp4j.DiagnosticTag
import org.eclipse.lsp4j.SymbolKind
import org.eclipse.lsp4j.SymbolTag

/** The value sets that the client capabilities advertise: all of LSP 3.17. */
object CapabilityValueSets {
    /**
     * JvmField exposes each list to Java as a plain static field.
     */
    @JvmField
    val symbolKinds = SymbolKind.values().toList()

    @JvmField
    val symbolTags = SymbolTag.values().toList()

    @JvmField
    val completionItemKinds = CompletionItemKind.values().toList()

    @JvmField
    val diagnosticTags = DiagnosticTag.values().toList()
}
