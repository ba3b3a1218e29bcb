/*
 * Applies an LSP WorkspaceEdit to IDE documents and files, and converts between LSP positions and
 * document offsets. When every change is a text edit, all of them are resolved and checked before
 * any document is touched, so one bad edit leaves all documents unchanged. With resource
 * operations mixed in, each step runs in list order, and a failure stops the walk while keeping
 * earlier steps. Failures surface as LanguageServerException.
 */
package dev.zenrezo.lsp.impl

import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.ui.Messages
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileManager
import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.LanguageServerMessageBundle
import org.eclipse.lsp4j.CreateFile
import org.eclipse.lsp4j.DeleteFile
import org.eclipse.lsp4j.Position
import org.eclipse.lsp4j.RenameFile
import org.eclipse.lsp4j.ResourceOperation
import org.eclipse.lsp4j.TextDocumentEdit
import org.eclipse.lsp4j.VersionedTextDocumentIdentifier
import org.eclipse.lsp4j.WorkspaceEdit
import org.eclipse.lsp4j.jsonrpc.messages.Either

/** Applies a WorkspaceEdit: text alone whole or not at all, with resource operations up to the first failure. */
internal object WorkspaceEditApplier {
    private class Replacement(val start: Int, val end: Int, val text: String)

    fun apply(configuration: LanguageServerConfiguration<*>, edit: WorkspaceEdit) {
        /**
         * The legacy changes map carries no versions, so its edits skip the version check;
         * documentChanges wins when present.
         */
        val changes = edit.documentChanges ?: edit.changes.orEmpty().map { (uri, edits) ->
            Either.forLeft<TextDocumentEdit, ResourceOperation>(TextDocumentEdit(VersionedTextDocumentIdentifier(uri, null), edits))
        }
        val resolved = if (changes.all { it.isLeft }) changes.map { resolve(configuration, it.left) } else null
        changes.forEachIndexed { index, change ->
            when {
                // Resolving inside the loop lets a file created or renamed by an earlier operation
                // be edited later in the list.
                change.isRight -> applyResourceOperation(configuration, change.right)
                else -> replace(resolved?.get(index) ?: resolve(configuration, change.left))
            }
        }
    }

    fun reportFailure(editor: Editor?, e: LanguageServerException) {
        Messages.showErrorDialog(editor?.project, e.message.orEmpty(), LanguageServerMessageBundle.i18n("workspaceEdit.failed"))
    }

    private fun resolve(configuration: LanguageServerConfiguration<*>, edit: TextDocumentEdit): Pair<Document, List<Replacement>> {
        // A URI with no file or no loadable document fails the edit.
        val document = findFile(configuration, edit.textDocument.uri)?.let { FileDocumentManager.getInstance().getDocument(it) }
            ?: throw LanguageServerException()
        val version = edit.textDocument.version
        // A given version must equal the document's modificationStamp; a null version skips the
        // check.
        if (version != null && version.toLong() != document.modificationStamp) throw LanguageServerException()
        val encoding = configuration.positionEncoding
        val replacements = edit.edits.map {
            val start = document.offsetOf(it.range.start, encoding)
            val end = document.offsetOf(it.range.end, encoding)
            // offsetOf throws for a line outside the document; a reversed range throws here.
            if (end < start) throw LanguageServerException()
            Replacement(start, end, it.newText)
        }
        return document to replacements
    }

    private fun replace(edit: Pair<Document, List<Replacement>>) {
        val (document, replacements) = edit
        // Working from the highest start down keeps lower offsets valid. Replacing 2..4 with one
        // character first would shift a range at 10..12 to 9..11.
        replacements.sortedByDescending { it.start }.forEach { document.replaceString(it.start, it.end, it.text) }
    }

    private fun applyResourceOperation(configuration: LanguageServerConfiguration<*>, operation: ResourceOperation) {
        when (operation) {
            is CreateFile -> {
                val existing = findFile(configuration, operation.uri)
                // An existing file without overwrite is skipped under ignoreIfExists and fails
                // otherwise; with overwrite it is emptied.
                if (existing != null && operation.options?.overwrite != true) {
                    if (operation.options?.ignoreIfExists == true) return
                    throw LanguageServerException()
                }
                fileAt(configuration, operation.uri).setBinaryContent(ByteArray(0))
            }

            is RenameFile -> {
                val file = findFile(configuration, operation.oldUri) ?: throw LanguageServerException()
                if (findFile(configuration, operation.newUri) != null && operation.options?.overwrite != true) {
                    if (operation.options?.ignoreIfExists == true) return
                    throw LanguageServerException()
                }
                // Copies the bytes to newUri, then deletes the old file.
                fileAt(configuration, operation.newUri).setBinaryContent(file.contentsToByteArray())
                file.delete(this)
            }

            is DeleteFile -> {
                // A missing file is skipped only under ignoreIfNotExists.
                val file = findFile(configuration, operation.uri)
                    ?: if (operation.options?.ignoreIfNotExists == true) return else throw LanguageServerException()
                file.delete(this)
            }
        }
    }

    private fun findFile(configuration: LanguageServerConfiguration<*>, uri: String) =
        VirtualFileManager.getInstance().findFileByUrl(configuration.uriFromServer(uri).clientUri)

    private fun fileAt(configuration: LanguageServerConfiguration<*>, uri: String) =
        VirtualFile(configuration.uriFromServer(uri).clientUri.removePrefix("file://"))
}

/** The offset of [position], counted in the server's position [encoding]; a line outside the document throws. */
internal fun Document.offsetOf(position: Position, encoding: String): Int {
    // Lines below zero, or at lineCount and beyond, throw.
    if (position.line !in 0 until lineCount) throw LanguageServerException()
    val start = getLineStartOffset(position.line)
    val end = text.indexOf('\n', start).let { if (it < 0) text.length else it }
    var offset = start
    var units = 0
    // Counts code points until the units reach position.character or the line ends, so a character
    // past the end clamps to it. In utf-8 on the line aé€, character 3 stops after é (1 + 2
    // units), at offset start + 2.
    while (offset < end && units < position.character) {
        val codePoint = text.codePointAt(offset)
        units += unitsOf(codePoint, encoding)
        offset += Character.charCount(codePoint)
    }
    return offset
}

internal fun Document.positionOf(offset: Int, encoding: String): Position {
    val line = getLineNumber(offset)
    val before = text.substring(getLineStartOffset(line), offset)
    // Sums the units of the code points before offset on its line. For the text a plus U+1F600,
    // utf-16 gives 3, utf-32 gives 2 and utf-8 gives 5.
    return Position(line, before.codePoints().map { unitsOf(it, encoding) }.sum())
}

/**
 * utf-8 counts bytes by code point range, utf-32 counts one, and any other name counts UTF-16
 * chars, 1 or 2.
 */
private fun unitsOf(codePoint: Int, encoding: String) = when (encoding) {
    "utf-8" -> if (codePoint < 0x80) 1 else if (codePoint < 0x800) 2 else if (codePoint < 0x10000) 3 else 4
    "utf-32" -> 1
    else -> Character.charCount(codePoint)
}
