/*
 * Checks how a server starts and stops. It covers the capabilities sent in initialize, which the
 * test server returns through its capabilities command, the didOpen for files already open at
 * start, and what stop cleans up.
 */
package dev.j_a.ide.lsp.testing

import com.intellij.openapi.progress.impl.BackgroundableProcessIndicator
import org.eclipse.lsp4j.*
import org.eclipse.lsp4j.jsonrpc.messages.Either
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test

class StartTest {
    @Test
    fun `initialize sends the client capabilities, with their values complete`() = TestIde().start().use { ide ->
        val sent = ide.capabilities(ClientCapabilities::class.java)
        assertEquals(listOf(PositionEncodingKind.UTF16, PositionEncodingKind.UTF8, PositionEncodingKind.UTF32), sent.general.positionEncodings)
        assertEquals(25, sent.general.markdown.allowedTags.size)
        // There are 25 tags but only 23 distinct non-empty ones, so two entries are empty or
        // repeated.
        assertEquals(23, sent.general.markdown.allowedTags.filter { it.isNotEmpty() }.toSet().size)
        val edit = sent.workspace.workspaceEdit
        assertEquals(listOf(ResourceOperationKind.Create, ResourceOperationKind.Rename, ResourceOperationKind.Delete), edit.resourceOperations)
        // Text edits apply all or none, which the refused applyEdit in RenameTest relies on.
        assertEquals(FailureHandlingKind.TextOnlyTransactional, edit.failureHandling)
        val textDocument = sent.textDocument
        assertEquals(
            listOf(CodeActionKind.Empty, CodeActionKind.QuickFix, CodeActionKind.Refactor, CodeActionKind.RefactorExtract,
                CodeActionKind.RefactorInline, CodeActionKind.RefactorRewrite, CodeActionKind.Source,
                CodeActionKind.SourceOrganizeImports, CodeActionKind.SourceFixAll),
            textDocument.codeAction.codeActionLiteralSupport.codeActionKind.valueSet
        )
        assertEquals(listOf(MarkupKind.MARKDOWN, MarkupKind.PLAINTEXT), textDocument.hover.contentFormat)
        assertEquals(23, textDocument.semanticTokens.tokenTypes.size)
    }

    @Test
    fun `start runs the server and opens the files already open`() = TestIde().use { ide ->
        val file = ide.file("a.txt", "hello")
        ide.open(file)
        ide.start()
        assertEquals("test-server", ide.server.serverInfo?.name)
        // The server records the workspace folder URIs in initialize, so a file URI starts the
        // list.
        assertTrue(ide.received()[0].startsWith("initialize [file:"))
        assertEquals("didOpen ${ide.uri(file)} plaintext 0 hello", ide.received()[1])
    }

    @Test
    fun `stop shuts the server down, closes its progress and ends its process`() = TestIde().start().use { ide ->
        val server = ide.server
        val token = Either.forLeft<String, Int>("stopping")
        ide.request("window/workDoneProgress/create", WorkDoneProgressCreateParams(token))
        ide.notify("\$/progress", ProgressParams(token, Either.forLeft(WorkDoneProgressBegin().apply { title = "stopping" })))
        // A begun progress gives an indicator that stop is expected to close.
        eventually { BackgroundableProcessIndicator.running.isNotEmpty() }
        ide.stop()
        assertTrue(ide.manager.runningServers.isEmpty())
        // Checked right after stop, so stop must wait for the process to end.
        assertFalse(server.process.isAlive)
        assertTrue(BackgroundableProcessIndicator.running.isEmpty())
    }
}
