/*
 * Sets up a temp project joined to the test server the way the host joins them, and lets tests act
 * as both user and server. TestDescriptor starts TestServer in its own JVM. TestIde subscribes
 * listeners that write into shown, and drives the server through workspace/executeCommand to read
 * its record, request or notify. start must come before any call that uses server, and close stops
 * the server and deletes the directory.
 */
package dev.j_a.ide.lsp.testing

import com.google.gson.JsonElement
import com.intellij.openapi.application.EDT
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.client.LanguageServerPushDiagnosticsListener
import dev.j_a.ide.lsp.api.client.LanguageServerRefreshListener
import dev.j_a.ide.lsp.api.descriptor.LanguageServerDescriptor
import dev.j_a.ide.lsp.api.descriptor.LanguageServerLogMessageListener
import dev.j_a.ide.lsp.api.uri.DocumentUri
import dev.zenrezo.lsp.impl.ServerManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.eclipse.lsp4j.*
import org.eclipse.lsp4j.jsonrpc.json.MessageJsonHandler
import org.eclipse.lsp4j.services.LanguageServer
import java.io.File
import java.nio.file.Files
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.jupiter.api.Assertions.fail

/** The test server's descriptor: it handles `.txt` files. */
class TestDescriptor : LanguageServerDescriptor<LanguageServer>("test", LanguageServer::class.java) {
    /**
     * Runs a new JVM from this JVM's Java home and class path, with TestServerKt as the main
     * class; that is the class Kotlin makes for TestServer.kt's top-level main.
     */
    override fun createCommandLine(project: Project) =
        listOf(File(System.getProperty("java.home"), "bin/java").path, "-cp", System.getProperty("java.class.path"), "dev.j_a.ide.lsp.testing.TestServerKt")
    /**
     * Only .txt files go to this server; other files get no didOpen.
     */
    override fun isSupported(file: VirtualFile) = file.extension == "txt"
    override fun getLanguageId(file: VirtualFile) = "plaintext"
}

/** A project with the test server, as the host joins them; [shown] collects what the listeners were told. */
class TestIde : AutoCloseable {
    val descriptor = TestDescriptor()
    val dir: File = Files.createTempDirectory("project").toFile()
    val project = Project(dir.path)
    val manager = ServerManager(project, CoroutineScope(SupervisorJob() + Dispatchers.Default))
    /**
     * A thread-safe list, since listeners may add to it while the test thread reads.
     */
    val shown = CopyOnWriteArrayList<String>()
    /**
     * single() throws unless exactly one server runs, so this works only between start and stop.
     */
    val server get() = manager.runningServers.single()

    init {
        val bus = project.messageBus.connect(project)
        bus.subscribe(LanguageServerLogMessageListener.TOPIC, object : LanguageServerLogMessageListener {
            override fun logMessage(params: MessageParams) { shown += "log ${params.message}" }
            override fun logTraceMessage(params: LogTraceParams) { shown += "trace ${params.message}" }
        })
        bus.subscribe(LanguageServerPushDiagnosticsListener.TOPIC, object : LanguageServerPushDiagnosticsListener {
            override fun receivedPushDiagnostics(configuration: LanguageServerConfiguration<*>, params: PublishDiagnosticsParams) {
                shown += "diagnostics ${params.diagnostics.map { it.message }}"
            }
        })
        bus.subscribe(LanguageServerRefreshListener.TOPIC, object : LanguageServerRefreshListener {
            override fun refresh(configuration: LanguageServerConfiguration<*>, reason: LanguageServerRefreshListener.EditorRefreshReason, uri: DocumentUri?) {
                // Gives lines such as "refresh CodeLenses null" when no URI is passed.
                shown += "refresh $reason ${uri?.clientUri}"
            }
        })
    }

    /**
     * Blocks until the start job ends and returns this, so TestIde().start().use chains.
     */
    fun start() = apply { runBlocking { manager.start(listOf(descriptor)).join() } }

    /**
     * Writes the text even over an existing file, so calling it again with no text empties that
     * file.
     */
    fun file(name: String, text: String = "") = VirtualFile(File(dir, name).path).apply { setBinaryContent(text.toByteArray()) }

    fun uri(file: VirtualFile) = server.uriFromClient(file).uri

    fun open(file: VirtualFile): Editor = edt { FileEditorManager.getInstance(project).openFile(file, true) }

    /**
     * Blocks the caller until block has run on the EDT dispatcher, then returns its value.
     */
    fun <T> edt(block: () -> T): T = runBlocking { withContext(Dispatchers.EDT) { block() } }

    /**
     * args[0] is the command name and the rest are its string arguments; get() blocks until the
     * server answers.
     */
    private fun command(vararg args: String): JsonElement =
        gson.toJsonTree(server.languageServer.workspaceService.executeCommand(ExecuteCommandParams(args[0], args.drop(1))).get())

    /** What the server received, in order. */
    fun received(): List<String> = command("received").asJsonArray.map { it.asString }

    /** Has the server send [method] to the client, and returns the client's answer. */
    fun request(method: String, params: Any?) = command("request", method, gson.toJson(params))

    fun notify(method: String, params: Any) { command("notify", method, gson.toJson(params)) }

    fun <T> capabilities(type: Class<T>): T = gson.fromJson(command("capabilities"), type)

    fun stop() = runBlocking { manager.stop().join() }

    override fun close() {
        stop()
        dir.deleteRecursively()
    }

    companion object {
        /**
         * Uses lsp4j's configured Gson, so types such as Either serialize as they do in LSP
         * messages.
         */
        val gson = MessageJsonHandler(emptyMap()).gson
    }
}

/** Waits until [condition] holds. */
fun eventually(condition: () -> Boolean) {
    // Polls up to 100 times, 50 ms apart (about five seconds), then fails the test.
    repeat(100) { if (condition()) return; Thread.sleep(50) }
    fail<Unit>("condition not met")
}
