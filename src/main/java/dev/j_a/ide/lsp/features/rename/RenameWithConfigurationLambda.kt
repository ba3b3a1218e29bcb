package dev.j_a.ide.lsp.features.rename

import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import org.eclipse.lsp4j.Position
import org.eclipse.lsp4j.TextDocumentIdentifier

/**
 * Runs the language-server rename for the configuration chosen in the dialog, using the new name
 * entered there.
 *
 * @property renamer The renamer whose performLanguageServerRename does the rename.
 * @property configuration The configuration chosen for the rename.
 * @property identifier The document the rename runs against.
 * @property position The caret position the rename runs at.
 * @property dialog The rename dialog, read for the new name.
 */
internal class RenameWithConfigurationLambda(
    private val renamer: LanguageServerChoosingRenamer,
    private val configuration: LanguageServerConfiguration<*>,
    private val identifier: TextDocumentIdentifier,
    private val position: Position,
    private val dialog: LanguageServerRenameDialog,
) {
    suspend fun invoke(): Boolean = renamer.performLanguageServerRename(configuration, identifier, position, dialog.newName)
}
