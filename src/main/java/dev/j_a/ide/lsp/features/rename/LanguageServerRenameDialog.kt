/*
 * Shows a modal input dialog worded from the message bundle and pre-filled with the old name; a
 * confirmed entry replaces newName.
 */
package dev.j_a.ide.lsp.features.rename

import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.Messages
import dev.j_a.ide.lsp.api.LanguageServerMessageBundle

/** Asks the user for the new name, offering [placeholder]. */
internal class LanguageServerRenameDialog(private val project: Project, private val placeholder: String) {
    var newName: String = placeholder
        private set

    /** True when the user entered a name. */
    fun showAndGet(): Boolean {
        val message = LanguageServerMessageBundle.i18n("rename.newName", placeholder)
        // showInputDialog gives null on cancel, so the early return leaves newName at the
        // placeholder and reports false.
        newName = Messages.showInputDialog(project, message, LanguageServerMessageBundle.i18n("rename.title"), null, placeholder) ?: return false
        return true
    }
}
