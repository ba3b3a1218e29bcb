package dev.j_a.ide.lsp.features.rename

import dev.j_a.ide.lsp.kotlin.services.SuspendingLanguageServer
import org.eclipse.lsp4j.Position
import org.eclipse.lsp4j.PrepareRenameDefaultBehavior
import org.eclipse.lsp4j.PrepareRenameParams
import org.eclipse.lsp4j.PrepareRenameResult
import org.eclipse.lsp4j.Range
import org.eclipse.lsp4j.TextDocumentIdentifier
import org.eclipse.lsp4j.jsonrpc.messages.Either3
import org.eclipse.lsp4j.services.LanguageServer

/**
 * Sends a `prepareRename` request for the given document position to the server and returns its
 * three-variant answer (range, prepare-rename result or default behaviour).
 *
 * @property identifier The document the prepare-rename runs against.
 * @property position The caret position the prepare-rename runs at.
 */
internal class PrepareRenameLambda(
    private val identifier: TextDocumentIdentifier,
    private val position: Position,
) {
    suspend fun invoke(server: SuspendingLanguageServer<out LanguageServer>): Either3<Range, PrepareRenameResult, PrepareRenameDefaultBehavior>? =
        server.getTextDocumentService().prepareRename(PrepareRenameParams(identifier, position))
}
