// The example: plays the IDE's part (through the stand-in in stubs/) for one language server given on the
// command line, turning typed commands into the IDE's actions and printing what the library makes the IDE show.
package dev.j_a.ide.lsp.example

import com.google.gson.JsonParser
import com.intellij.openapi.application.EDT
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.progress.impl.BackgroundableProcessIndicator
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.client.LanguageServerPushDiagnosticsListener
import dev.j_a.ide.lsp.api.client.LanguageServerRefreshListener
import dev.j_a.ide.lsp.api.descriptor.LanguageServerDescriptor
import dev.j_a.ide.lsp.api.descriptor.LanguageServerLogMessageListener
import dev.j_a.ide.lsp.api.uri.DocumentUri
import dev.j_a.ide.lsp.api.uri.DocumentUris
import dev.j_a.ide.lsp.features.rename.LanguageServerChoosingRenamer
import dev.zenrezo.lsp.impl.ServerManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.eclipse.lsp4j.Location
import org.eclipse.lsp4j.LogTraceParams
import org.eclipse.lsp4j.MessageParams
import org.eclipse.lsp4j.Position
import org.eclipse.lsp4j.PublishDiagnosticsParams
import org.eclipse.lsp4j.ReferenceContext
import org.eclipse.lsp4j.ReferenceParams
import org.eclipse.lsp4j.services.LanguageServer
import java.io.File

/**
 * Maps the script-language file extensions to their LSP language ids; any extension without an
 * entry falls back to the descriptor's default in getLanguageId.
 */
private val languageIds = mapOf("ts" to "typescript", "tsx" to "typescriptreact", "js" to "javascript", "jsx" to "javascriptreact")

/**
 * The descriptor's name is the file name of the command's first word, so /opt/srv/server-bin gives
 * server-bin, and the command must not be empty because command[0] is read when the object is
 * built. Every file counts as supported, so a server started this way is offered all of the
 * project's files.
 */
class CommandLineDescriptor(private val command: List<String>) : LanguageServerDescriptor<LanguageServer>(File(command[0]).name, LanguageServer::class.java) {
    override fun createCommandLine(project: Project) = command
    override fun isSupported(file: VirtualFile) = true
    // For a.tsx this gives typescriptreact; for a.py, which has no entry, the inherited default
    // gives the bare extension py.
    override fun getLanguageId(file: VirtualFile) = languageIds[file.extension] ?: super.getLanguageId(file)
}

/**
 * Printed once after the servers start and again for any unknown command word.
 */
private const val COMMANDS = "commands: open|save|close|text|touch|delete FILE, type FILE OFFSET TEXT, rename|refs FILE OFFSET, settings JSON, cancel, quit"

fun main(args: Array<String>) = runBlocking {
    // The program needs a project folder and at least one word of server command; with fewer
    // arguments it prints only the usage line and main returns.
    if (args.size < 2) return@runBlocking println("usage: PROJECT_DIR SERVER_COMMAND...")
    val project = Project(File(args[0]).absolutePath)
    val descriptor = CommandLineDescriptor(args.drop(1))
    // The connection has the project as its parent Disposable, so the subscriptions end with the
    // project. The three listeners below print what the library publishes and do nothing else.
    val bus = project.messageBus.connect(project)
    bus.subscribe(LanguageServerLogMessageListener.TOPIC, object : LanguageServerLogMessageListener {
        override fun logMessage(params: MessageParams) = println("[log ${params.type}] ${params.message}")
        override fun logTraceMessage(params: LogTraceParams) = println("[trace] ${params.message}")
    })
    bus.subscribe(LanguageServerPushDiagnosticsListener.TOPIC, object : LanguageServerPushDiagnosticsListener {
        override fun receivedPushDiagnostics(configuration: LanguageServerConfiguration<*>, params: PublishDiagnosticsParams) {
            println("[diagnostics] ${params.uri}: ${params.diagnostics.size}")
            params.diagnostics.forEach { println("  ${it.severity} ${it.range.start.line + 1}:${it.range.start.character + 1} ${it.message}") }
        }
    })
    bus.subscribe(LanguageServerRefreshListener.TOPIC, object : LanguageServerRefreshListener {
        override fun refresh(configuration: LanguageServerConfiguration<*>, reason: LanguageServerRefreshListener.EditorRefreshReason, uri: DocumentUri?) =
            println("[refresh] $reason ${uri?.clientUri.orEmpty()}")
    })

    // The SupervisorJob keeps one failing child coroutine from cancelling the others in the
    // manager's scope.
    val manager = ServerManager(project, CoroutineScope(SupervisorJob() + Dispatchers.Default))
    // The join waits until starting is over, so the list printed next holds the servers that came
    // up. A server without serverInfo prints under its descriptor's name.
    manager.start(listOf(descriptor)).join()
    manager.runningServers.forEach { println("started ${it.serverInfo?.name ?: it.descriptor.name} ${it.serverInfo?.version.orEmpty()}") }
    println(COMMANDS)
    val renamer = LanguageServerChoosingRenamer(manager)
    val editors = FileEditorManager.getInstance(project)
    while (true) {
        // The split stops at four words, so the fourth word keeps the rest of the line, spaces
        // included, which lets the text of type contain spaces. At end of input readLine gives
        // null and the loop ends, just as quit ends it.
        val words = readLine()?.trim()?.split(" ", limit = 4) ?: break
        // FILE is resolved against the project folder. When the second word is missing, file is
        // null and the file!! of each command throws; the catch below reports that.
        val file = words.getOrNull(1)?.let { VirtualFile(File(project.basePath, it).path) }
        // A missing or non-numeric OFFSET becomes 0.
        val offset = words.getOrNull(2)?.toIntOrNull() ?: 0
        try {
            when (words[0]) {
                "open" -> withContext(Dispatchers.EDT) { editors.openFile(file!!, true) }
                "type" -> withContext(Dispatchers.EDT) { editors.openFile(file!!, false).document.insertString(offset, words[3].replace("\\n", "\n")) }
                "save" -> withContext(Dispatchers.EDT) { FileDocumentManager.getInstance().saveDocument(editors.openFile(file!!, false).document) }
                "close" -> withContext(Dispatchers.EDT) { editors.closeFile(file!!) }
                "text" -> println(FileDocumentManager.getInstance().getDocument(file!!)?.text)
                "touch" -> file!!.setBinaryContent(if (file.isValid) file.contentsToByteArray() else ByteArray(0))
                "delete" -> file!!.delete(null)
                "rename" -> renamer.rename(withContext(Dispatchers.EDT) { editors.openFile(file!!, true) }, offset)
                "refs" -> references(manager, file!!, offset)
                "settings" -> descriptor.clientConfiguration.settings = JsonParser.parseString(words.drop(1).joinToString(" ")).asJsonObject
                "cancel" -> BackgroundableProcessIndicator.running.lastOrNull()?.cancel() ?: println("no progress")
                "quit" -> break
                "" -> {}
                else -> println(COMMANDS)
            }
        } catch (e: Exception) {
            // A failing command, for example one with a missing word or a null file, is only
            // printed, and the loop goes on reading.
            println("failed: $e")
        }
    }
    // Reached after quit or at end of input; the program waits for the servers to stop before it
    // prints stopped.
    manager.stop().join()
    println("stopped")
}

// References at the offset, asked with partial results: each prints as it arrives.
private suspend fun references(manager: ServerManager, file: VirtualFile, offset: Int) {
    // Each running server is asked in turn, whether or not it handles the file. A file without a
    // document ends the whole search, not just the current server.
    for (server in manager.runningServers) {
        val document = FileDocumentManager.getInstance().getDocument(file) ?: return
        // Line and column come from the raw char offset, with no position encoding applied. For
        // the text ab\ncd and offset 4, the line is 1 and that line starts at 3, so the character
        // is 1.
        val line = document.getLineNumber(offset)
        // ReferenceContext(true) asks for the declaration as well as the uses.
        val params = ReferenceParams(
            DocumentUris.asIdentifier(server.uriFromClient(file)), Position(line, offset - document.getLineStartOffset(line)), ReferenceContext(true)
        )
        val items = server.requestPartialResults(params, Location::class.java) { languageServer, p -> languageServer.textDocumentService.references(p) }
        // Locations print one-based, like the diagnostics above.
        for (location in items) println("[reference] ${location.uri} ${location.range.start.line + 1}:${location.range.start.character + 1}")
    }
}
