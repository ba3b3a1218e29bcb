/*
 * Sends each server-to-client request and notification through the test server's executeCommand
 * bridge, and checks what the host does with it. Effects that come later, such as listener calls
 * or lines the server records, are polled with eventually. Answers are read straight from
 * ide.request, which blocks until the client replies.
 */
package dev.j_a.ide.lsp.testing

import com.google.gson.JsonArray
import com.google.gson.JsonParser
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.progress.impl.BackgroundableProcessIndicator
import dev.j_a.ide.lsp.api.clientCapabilities.ClientFeatures
import dev.j_a.ide.lsp.api.serverCapabilities.ServerFeatures
import kotlinx.coroutines.channels.toList
import kotlinx.coroutines.runBlocking
import org.eclipse.lsp4j.*
import org.eclipse.lsp4j.jsonrpc.messages.Either
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import java.io.ByteArrayOutputStream
import java.io.PrintStream

class ClientRequestsTest {
    @Test
    fun `a registration makes a feature supported until it is unregistered`() = TestIde().start().use { ide ->
        val file = ide.file("a.txt")
        // Asked anew each time. The test server announces no linked editing at initialize, so only
        // the registration below can turn it on.
        fun supported() = ide.server.isSupported(file, ServerFeatures.TextDocument.linkedEditingRange, ClientFeatures.TextDocument.linkedEditingRange)
        assertFalse(supported())
        ide.request("client/registerCapability", RegistrationParams(listOf(Registration("l", "textDocument/linkedEditingRange"))))
        assertTrue(supported())
        ide.request("client/unregisterCapability", UnregistrationParams(listOf(Unregistration("l", "textDocument/linkedEditingRange"))))
        assertFalse(supported())
    }

    @Test
    fun `pushed diagnostics reach the listeners and refresh the editor`() = TestIde().start().use { ide ->
        val file = ide.file("a.txt")
        ide.notify("textDocument/publishDiagnostics", PublishDiagnosticsParams(ide.uri(file), listOf(Diagnostic(Range(Position(0, 0), Position(0, 0)), "bad"))))
        // The diagnostics listener is told first, then the editor refresh, whose URI is the file's
        // client-side URL.
        eventually { ide.shown == listOf("diagnostics [bad]", "refresh TextDocumentPushDiagnostics ${file.url}") }
    }

    @Test
    fun `messages are shown unless suppressed, requests answer the user's choice, documents open`() = TestIde().start().use { ide ->
        val out = ByteArrayOutputStream()
        val stdout = System.out
        // Messages are printed to standard output, so it is captured here and restored in finally
        // even when the wait fails.
        System.setOut(PrintStream(out, true))
        try {
            // The Log message is expected to be dropped, and the Warning printed with its type and
            // the server's name.
            ide.notify("window/showMessage", MessageParams(MessageType.Log, "suppressed"))
            ide.notify("window/showMessage", MessageParams(MessageType.Warning, "shown"))
            eventually { "[message warning] test-server: shown" in out.toString() }
        } finally {
            System.setOut(stdout)
        }
        assertFalse("suppressed" in out.toString())
        // The prompt's answer is read from standard input: "1" picks the second action, "B".
        System.setIn("1\n".byteInputStream())
        val chosen = ide.request("window/showMessageRequest", ShowMessageRequestParams(listOf(MessageActionItem("A"), MessageActionItem("B"))).apply { type = MessageType.Info; message = "pick" })
        assertEquals("B", chosen.asJsonObject["title"].asString)
        val file = ide.file("a.txt")
        assertTrue(ide.request("window/showDocument", ShowDocumentParams(ide.uri(file))).asJsonObject["success"].asBoolean)
        assertTrue(file in FileEditorManager.getInstance(ide.project).openFiles)
    }

    @Test
    fun `workspace folders and configuration come from the descriptor, and a settings change is sent`() = TestIde().start().use { ide ->
        assertEquals(ide.dir.toPath().toUri().toString(), ide.request("workspace/workspaceFolders", null).asJsonArray[0].asJsonObject["uri"].asString)
        ide.descriptor.clientConfiguration.settings = JsonParser.parseString("""{"a":{"b":"x"}}""").asJsonObject
        val items = listOf(ConfigurationItem().apply { section = "a.b" }, ConfigurationItem().apply { section = "c" })
        // Each section is a dotted path into the settings. "a.b" gives "x" and the missing "c"
        // gives JSON null, so there is one answer per item, in order.
        assertEquals("[\"x\",null]", ide.request("workspace/configuration", ConfigurationParams(items)).toString())
        // Setting the descriptor's settings also makes the host push them whole in
        // didChangeConfiguration.
        eventually { ide.received().last() == """didChangeConfiguration {"a":{"b":"x"}}""" }
    }

    @Test
    fun `progress shows, a user's cancel reaches the server, a cancelled request closes its progress`() = TestIde().start().use { ide ->
        val token = Either.forLeft<String, Int>("p")
        ide.request("window/workDoneProgress/create", WorkDoneProgressCreateParams(token))
        // Progress on a token that was never created is expected to open no indicator, so only the
        // begin on "p" shows one.
        ide.notify("\$/progress", ProgressParams(Either.forLeft("never created"), Either.forLeft(WorkDoneProgressReport())))
        ide.notify("\$/progress", ProgressParams(token, Either.forLeft(WorkDoneProgressBegin().apply { title = "t"; cancellable = true })))
        eventually { BackgroundableProcessIndicator.running.size == 1 }
        // This cancel stands for the user's. The host must send window/workDoneProgress/cancel,
        // which the server records with the token.
        BackgroundableProcessIndicator.running.single().cancel()
        eventually { "cancelProgress p" in ide.received() }
        val a = ide.open(ide.file("a.txt", "slow"))
        // The word "slow" makes the server begin progress on this request's work-done token and
        // never answer, so only the cancel below can end that indicator.
        val request = ide.server.sendRequest { it.textDocumentService.prepareRename(PrepareRenameParams(TextDocumentIdentifier(ide.uri(a.virtualFile)), Position(0, 1))) }
        eventually { BackgroundableProcessIndicator.running.size == 1 }
        request.cancel()
        eventually { BackgroundableProcessIndicator.running.isEmpty() }
    }

    @Test
    fun `a request with partial results receives them, and its final answer`() = TestIde().start().use { ide ->
        ide.notify("\$/progress", ProgressParams(Either.forRight(999), Either.forRight(JsonArray())))
        val file = ide.file("a.txt", "x y x")
        ide.open(file)
        val params = ReferenceParams(TextDocumentIdentifier(ide.uri(file)), Position(0, 0), ReferenceContext(true))
        val items = ide.server.requestPartialResults(params, Location::class.java) { server, p -> server.textDocumentService.references(p) }
        // Position 0 names "x". Its two occurrences start at characters 0 and 4, each sent as its
        // own partial result, while the final answer is empty.
        assertEquals(listOf(0, 4), runBlocking { items.toList() }.map { it.range.start.character })
    }

    @Test
    fun `log messages and traces reach the listeners`() = TestIde().start().use { ide ->
        ide.notify("window/logMessage", MessageParams(MessageType.Info, "hello"))
        ide.notify("\$/logTrace", LogTraceParams("traced"))
        eventually { ide.shown == listOf("log hello", "trace traced") }
    }

    @Test
    fun `each refresh request reaches the listeners with its reason`() = TestIde().start().use { ide ->
        for (kind in listOf("semanticTokens", "codeLens", "inlayHint", "inlineValue", "diagnostic")) ide.request("workspace/$kind/refresh", null)
        // Asserted without waiting: each request blocks until it is answered, so the listeners
        // have run by then, in request order and with no URI.
        assertEquals(listOf("SemanticTokens", "CodeLenses", "InlayHints", "InlayValues", "WorkspaceDiagnostics").map { "refresh $it null" }, ide.shown)
    }
}
