package dev.j_a.ide.lsp.features.rename

import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

/**
 * Tries a rename through linked editing ranges first and falls back to an interactive
 * language-server rename when that did not apply.
 *
 * @property renamer The renamer whose renameWithLinkedEditingRanges and
 *   performInteractiveLanguageServerRename do the rename.
 * @property project The project the rename runs in.
 * @property file The file under rename.
 * @property editor The editor the rename runs in.
 * @property document The document of the editor.
 * @property offset The caret offset the rename runs from.
 */
internal class InteractiveRenameLambda(
    private val renamer: LanguageServerChoosingRenamer,
    private val project: Project,
    private val file: VirtualFile,
    private val editor: Editor,
    private val document: Document,
    private val offset: Int,
) {
    suspend fun invoke() {
        if (renamer.renameWithLinkedEditingRanges(project, file, editor, document, offset)) return
        renamer.performInteractiveLanguageServerRename(project, file, editor, offset)
    }
}
