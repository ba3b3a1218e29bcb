/*
 * Lists the semantic token type and modifier names the protocol defines, in its order, for callers
 * that need the standard set.
 */
package dev.j_a.ide.lsp.api.semanticTokens

/** The semantic token types of LSP 3.17. */
object SemanticTokenTypes {
    /**
     * Builds a new list on each call, and Java can call it as a static method.
     */
    @JvmStatic
    fun registeredNames() = listOf(
        "namespace", "type", "class", "enum", "interface", "struct", "typeParameter", "parameter", "variable", "property",
        "enumMember", "event", "function", "method", "macro", "keyword", "modifier", "comment", "string", "number",
        "regexp", "operator", "decorator"
    )
}

/** The semantic token modifiers of LSP 3.17. */
object SemanticTokenModifiers {
    @JvmStatic
    fun registeredNames() = listOf(
        "declaration", "definition", "readonly", "static", "deprecated", "abstract", "async", "modification",
        "documentation", "defaultLibrary"
    )
}
