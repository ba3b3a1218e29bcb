package dev.j_a.ide.lsp.features.rename

import dev.j_a.ide.lsp.kotlin.services.SuspendingLanguageServer
import org.eclipse.lsp4j.Position
import org.eclipse.lsp4j.RenameParams
import org.eclipse.lsp4j.TextDocumentIdentifier
import org.eclipse.lsp4j.WorkspaceEdit
import org.eclipse.lsp4j.services.LanguageServer

/**
 * Sends a `rename` request for the given document position to the server and returns the
 * resulting WorkspaceEdit.
 *
 * @property identifier The document the rename runs against.
 * @property position The caret position the rename runs at.
 * @property newName The new symbol name to rename to.
 */
internal class RenameLambda(
    private val identifier: TextDocumentIdentifier,
    private val position: Position,
    private val newName: String,
) {
    suspend fun invoke(server: SuspendingLanguageServer<out LanguageServer>): WorkspaceEdit? =
        server.getTextDocumentService().rename(RenameParams(identifier, position, newName))
}
