/*
 * Renames a symbol through the project's running language servers. Only servers whose descriptor
 * takes the file and that support the feature on both the client and the server side take part.
 * With linked editing ranges, the first server that returns ranges supplies them, and all of them
 * are replaced at once. Otherwise one server is chosen, asked through prepareRename when both
 * sides support it for a placeholder or a refusal, and asked for the rename after the dialog. The
 * workspace edit it returns is applied as one undoable command.
 */
package dev.j_a.ide.lsp.features.rename

import com.intellij.openapi.application.EDT
import com.intellij.openapi.command.writeCommandAction
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.Messages
import com.intellij.openapi.vfs.VirtualFile
import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.LanguageServerMessageBundle.i18n
import dev.j_a.ide.lsp.api.clientCapabilities.ClientFeature
import dev.j_a.ide.lsp.api.clientCapabilities.ClientFeatures
import dev.j_a.ide.lsp.api.serverCapabilities.ServerFeature
import dev.j_a.ide.lsp.api.serverCapabilities.ServerFeatures
import dev.j_a.ide.lsp.api.uri.DocumentUris
import dev.zenrezo.lsp.impl.LanguageServerException
import dev.zenrezo.lsp.impl.ServerManager
import dev.zenrezo.lsp.impl.WorkspaceEditApplier
import dev.zenrezo.lsp.impl.offsetOf
import dev.zenrezo.lsp.impl.positionOf
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.eclipse.lsp4j.LinkedEditingRangeParams
import org.eclipse.lsp4j.Position
import org.eclipse.lsp4j.TextDocumentIdentifier
import org.eclipse.lsp4j.jsonrpc.ResponseErrorException

/** Renames through the project's language servers that support rename for the file. */
class LanguageServerChoosingRenamer(private val manager: ServerManager) {
    /** The host's rename action at [offset] in [editor]. */
    suspend fun rename(editor: Editor, offset: Int) {
        // Hands the work to InteractiveRenameLambda with this renamer, the project, and the
        // editor's file and document.
        InteractiveRenameLambda(this, manager.project, editor.virtualFile, editor, editor.document, offset).invoke()
    }

    /** Where a server gives linked editing ranges at [offset], renames all of them at once and returns true. */
    suspend fun renameWithLinkedEditingRanges(project: Project, file: VirtualFile, editor: Editor, document: Document, offset: Int): Boolean {
        // Servers are tried in order, and the first one that returns a non-empty list of ranges
        // handles the rename. The result true also covers a dialog the user cancelled.
        for (server in servers(file, ServerFeatures.TextDocument.linkedEditingRange, ClientFeatures.TextDocument.linkedEditingRange)) {
            val encoding = server.positionEncoding
            val params = LinkedEditingRangeParams(DocumentUris.asIdentifier(server.uriFromClient(file)), document.positionOf(offset, encoding))
            val ranges = server.sendRequest { it.textDocumentService.linkedEditingRange(params) }.await()?.ranges
            // A server that answers null or an empty list passes the turn to the next server.
            if (ranges.isNullOrEmpty()) continue
            // Each range maps start to first and its exclusive end to last, so a range covering
            // abc at 10 becomes 10..13.
            val offsets = ranges.map { document.offsetOf(it.start, encoding)..document.offsetOf(it.end, encoding) }
            // The caret's range gives the dialog's starting name, and the first range is used when
            // the caret lies in none of them; the check includes the end offset.
            val current = offsets.firstOrNull { offset in it } ?: offsets.first()
            val dialog = LanguageServerRenameDialog(project, document.text.substring(current.first, current.last))
            // Cancelling the dialog still returns true, so no other rename follows.
            if (!withContext(Dispatchers.EDT) { dialog.showAndGet() }) return true
            writeCommandAction(project, i18n("rename.command")) {
                // Replacing from the last range backwards keeps earlier offsets valid. With abc at
                // 10 and at 40 renamed to abcd, changing 40 first leaves 10 correct; going
                // forwards would move the second range to 41.
                offsets.sortedByDescending { it.first }.forEach { document.replaceString(it.first, it.last, dialog.newName) }
            }
            return true
        }
        return false
    }

    suspend fun performInteractiveLanguageServerRename(project: Project, file: VirtualFile, editor: Editor, offset: Int) {
        // Returns without doing anything when no server supports rename for the file, or when the
        // choice is cancelled.
        val server = chooseServer(project, servers(file, ServerFeatures.TextDocument.rename, ClientFeatures.TextDocument.rename)) ?: return
        val document = editor.document
        val identifier = DocumentUris.asIdentifier(server.uriFromClient(file))
        val position = document.positionOf(offset, server.positionEncoding)
        // The default placeholder is the identifier around the caret.
        var placeholder = wordAt(document.text, offset)
        if (server.isSupported(file, ServerFeatures.TextDocument.prepareRename, ClientFeatures.TextDocument.prepareRename)) {
            // An error response counts as a refusal, the same as a null result.
            val prepared = try {
                server.sendRequest { PrepareRenameLambda(identifier, position).invoke(it) }.await()
            } catch (e: ResponseErrorException) {
                null
            }
            // The user is told that rename is not possible here, and the rename stops.
            if (prepared == null) {
                withContext(Dispatchers.EDT) { Messages.showErrorDialog(project, i18n("rename.declined"), i18n("rename.title")) }
                return
            }
            // A range result takes the text it covers, a placeholder result takes its text, and
            // any other result keeps the word at the caret.
            placeholder = when {
                prepared.isFirst -> document.text.substring(
                    document.offsetOf(prepared.first.start, server.positionEncoding),
                    document.offsetOf(prepared.first.end, server.positionEncoding)
                )
                prepared.isSecond -> prepared.second.placeholder
                else -> placeholder
            }
        }
        val dialog = LanguageServerRenameDialog(project, placeholder)
        if (!withContext(Dispatchers.EDT) { dialog.showAndGet() }) return
        RenameWithConfigurationLambda(this, server, identifier, position, dialog).invoke()
    }

    /** True when the server's edit was applied. */
    suspend fun performLanguageServerRename(
        configuration: LanguageServerConfiguration<*>,
        identifier: TextDocumentIdentifier,
        position: Position,
        newName: String,
    ): Boolean {
        // A null edit from the server makes the method return false without touching the document.
        val edit = configuration.sendRequest { RenameLambda(identifier, position, newName).invoke(it) }.await() ?: return false
        try {
            // The whole edit runs as one write command, so a single undo reverts it.
            writeCommandAction(manager.project, i18n("rename.command")) { WorkspaceEditApplier.apply(configuration, edit) }
        } catch (e: LanguageServerException) {
            WorkspaceEditApplier.reportFailure(null, e)
            return false
        }
        return true
    }

    /**
     * A server must take the file by its descriptor and support the feature on both the client and
     * the server side.
     */
    private fun servers(file: VirtualFile, serverFeature: ServerFeature, clientFeature: ClientFeature) =
        manager.runningServers.filter { it.descriptor.isSupported(file) && it.isSupported(file, serverFeature, clientFeature) }

    private suspend fun chooseServer(project: Project, servers: List<LanguageServerConfiguration<*>>): LanguageServerConfiguration<*>? {
        // With zero or one server no dialog is shown; the result is null or that single server.
        if (servers.size < 2) return servers.firstOrNull()
        val names = servers.map { it.serverInfo?.name ?: it.descriptor.name }.toTypedArray()
        // The dialog returns the index of the chosen name, and an index outside the list, such as
        // a negative one, gives null.
        val chosen = withContext(Dispatchers.EDT) { Messages.showDialog(project, i18n("rename.choose"), i18n("rename.title"), names, 0, null) }
        return servers.getOrNull(chosen)
    }

    private fun wordAt(text: String, offset: Int): String {
        var start = offset
        var end = offset
        // Grows left and right over Java identifier characters. For foo.barBaz() at offset 6 it
        // stops at the dot and at the parenthesis, giving barBaz; between two non-identifier
        // characters it gives an empty string.
        while (start > 0 && Character.isJavaIdentifierPart(text[start - 1])) start--
        while (end < text.length && Character.isJavaIdentifierPart(text[end])) end++
        return text.substring(start, end)
    }
}
