// A small language server for the tests, run as its own process: it records what it receives, answers rename,
// linked editing and references from the documents' words, and makes the requests to the client that a test asks.
package dev.j_a.ide.lsp.testing

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonParser
import org.eclipse.lsp4j.*
import org.eclipse.lsp4j.jsonrpc.Endpoint
import org.eclipse.lsp4j.jsonrpc.messages.Either
import org.eclipse.lsp4j.jsonrpc.messages.Either3
import org.eclipse.lsp4j.launch.LSPLauncher
import org.eclipse.lsp4j.services.LanguageServer
import org.eclipse.lsp4j.services.TextDocumentService
import org.eclipse.lsp4j.services.WorkspaceService
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CompletableFuture.completedFuture
import kotlin.system.exitProcess

/**
 * One object serves as server, text document service and workspace service, so the two getters
 * return this. Each message it gets is recorded as a line that the tests read.
 */
class TestServer : LanguageServer, TextDocumentService, WorkspaceService {
    /**
     * Written by the handlers and read by executeCommand, always under its own lock.
     */
    private val received = mutableListOf<String>()
    /**
     * Current full text per document URI, taken from didOpen and didChange. Rename, references and
     * linked editing search it.
     */
    private val texts = mutableMapOf<String, String>()
    /**
     * Set by main before listening starts, so the handlers can call the client.
     */
    lateinit var client: Endpoint

    private fun record(line: String) = synchronized(received) { received += line }

    override fun initialize(params: InitializeParams): CompletableFuture<InitializeResult> {
        // Gives a line such as "initialize [file:...]", which StartTest checks.
        record("initialize " + params.workspaceFolders.map { it.uri })
        val capabilities = ServerCapabilities().apply {
            setTextDocumentSync(TextDocumentSyncKind.Full)
            setRenameProvider(RenameOptions(true))
        }
        clientCapabilities = params.capabilities
        return completedFuture(InitializeResult(capabilities, ServerInfo("test-server", "1")))
    }

    override fun shutdown(): CompletableFuture<Any> = completedFuture(null)
    override fun exit() = exitProcess(0)
    override fun getTextDocumentService() = this
    override fun getWorkspaceService() = this
    override fun cancelProgress(params: WorkDoneProgressCancelParams) = record("cancelProgress ${params.token.get()}")

    override fun didOpen(params: DidOpenTextDocumentParams) = params.textDocument.let {
        texts[it.uri] = it.text
        record("didOpen ${it.uri} ${it.languageId} ${it.version} ${it.text}")
    }

    override fun didChange(params: DidChangeTextDocumentParams) {
        texts[params.textDocument.uri] = params.contentChanges.last().text
        record("didChange ${params.textDocument.uri} ${params.textDocument.version} ${params.contentChanges.last().text}")
    }

    override fun willSave(params: WillSaveTextDocumentParams) = record("willSave ${params.textDocument.uri}")
    override fun didSave(params: DidSaveTextDocumentParams) = record("didSave ${params.textDocument.uri}")
    override fun didClose(params: DidCloseTextDocumentParams) = record("didClose ${params.textDocument.uri}")
    override fun didChangeConfiguration(params: DidChangeConfigurationParams) = record("didChangeConfiguration ${params.settings}")
    override fun didChangeWatchedFiles(params: DidChangeWatchedFilesParams) =
        record("didChangeWatchedFiles " + params.changes.joinToString { "${it.uri} ${it.type}" })

    /** The ranges of the word at the position, in every document or in its own. */
    private fun occurrences(params: TextDocumentPositionParams, everywhere: Boolean): Map<String, List<Range>> {
        val text = texts.getValue(params.textDocument.uri)
        val line = text.lines()[params.position.line]
        // Picks the word that contains the cursor or ends right at it, since last + 1 is included.
        // In "x y x", positions 0 and 1 both give "x". Throws if no word touches the cursor.
        val word = Regex("\\w+").findAll(line).first { params.position.character in it.range.first..it.range.last + 1 }.value
        return texts.filterKeys { everywhere || it == params.textDocument.uri }.mapValues { (_, t) ->
            t.lines().flatMapIndexed { n, l -> Regex("\\b$word\\b").findAll(l).map { Range(Position(n, it.range.first), Position(n, it.range.last + 1)) }.toList() }
        }
    }

    override fun prepareRename(params: PrepareRenameParams): CompletableFuture<Either3<Range, PrepareRenameResult, PrepareRenameDefaultBehavior>> {
        record("prepareRename")
        val ranges = occurrences(params, false).values.single()
        val word = texts.getValue(params.textDocument.uri).lines()[params.position.line].substring(ranges.first().start.character, ranges.first().end.character)
        // For "slow", progress begins on the client's work-done token and the returned future
        // never completes, so the request stays open until the client cancels it.
        if (word == "slow") {
            client.notify("\$/progress", ProgressParams(params.workDoneToken, Either.forLeft(WorkDoneProgressBegin().apply { title = "slow" })))
            return CompletableFuture()
        }
        // Takes the first occurrence on the cursor's line that ends at or after it; in "let old =
        // 1" at 5 this is (0,4)-(0,7).
        val range = ranges.first { params.position.line == it.start.line && params.position.character <= it.end.character }
        return completedFuture(if (word == "declined") null else Either3.forFirst(range))
    }

    override fun rename(params: RenameParams): CompletableFuture<WorkspaceEdit> =
        completedFuture(WorkspaceEdit(occurrences(params, true).mapValues { (_, ranges) -> ranges.map { TextEdit(it, params.newName) } }))

    override fun linkedEditingRange(params: LinkedEditingRangeParams): CompletableFuture<LinkedEditingRanges> =
        completedFuture(occurrences(params, false).values.single().let { LinkedEditingRanges(it) })

    /** Reports each reference as a partial result, then answers with none. */
    override fun references(params: ReferenceParams): CompletableFuture<List<Location>> {
        // Each occurrence goes in its own $/progress on the partial result token, as a one-element
        // array, before the empty final answer.
        for ((uri, ranges) in occurrences(params, true)) for (range in ranges) {
            client.notify("\$/progress", ProgressParams(params.partialResultToken, Either.forRight(JsonArray().apply { add(gson.toJsonTree(Location(uri, range))) })))
        }
        return completedFuture(emptyList())
    }

    /** `received`: what came so far; `request`/`notify` METHOD JSON: sends it to the client, answers its answer. */
    override fun executeCommand(params: ExecuteCommandParams): CompletableFuture<Any> {
        // The cast needs every argument to arrive as a JSON element holding a string.
        val args = params.arguments.map { (it as JsonElement).asString }
        // "received" returns a copy taken under the lock, and "notify" answers once the
        // notification is sent. Anything else, "request" included, is forwarded as a request and
        // answered with the client's reply.
        return when (params.command) {
            "received" -> completedFuture(synchronized(received) { received.toList() })
            "capabilities" -> completedFuture(clientCapabilities)
            "notify" -> completedFuture(client.notify(args[0], JsonParser.parseString(args[1])))
            else -> client.request(args[0], JsonParser.parseString(args[1])).thenApply { it }
        }
    }

    private var clientCapabilities: ClientCapabilities? = null
    private val gson = com.google.gson.Gson()
}

fun main() {
    val server = TestServer()
    // JSON-RPC runs over this process's standard input and output.
    val launcher = LSPLauncher.createServerLauncher(server, System.`in`, System.out)
    server.client = launcher.remoteEndpoint
    // Returns at once; the listening thread keeps the process running until exit is called.
    launcher.startListening()
}
