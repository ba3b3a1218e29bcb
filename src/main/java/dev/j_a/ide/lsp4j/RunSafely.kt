package dev.j_a.ide.lsp4j

/** Names the log category of work that the library runs safely, logging its failures instead of throwing them. */
object RunSafely
