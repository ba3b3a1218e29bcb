package dev.j_a.ide.lsp4j

/** The log category of work that is run safely. */
object RunSafely
