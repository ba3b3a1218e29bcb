/*
 * Starts and stops the project's language servers and feeds each running one the IDE's editor,
 * save and file events. start wraps each descriptor in a ServerHolder and runs ServerStartLambda
 * in the manager's scope; stop runs ServerStopLambda over the same holders. runServer spawns the
 * process, connects lsp4j to it, initializes the server, attaches the listeners and then syncs the
 * files already open. Every listener is bound to the server's disposable, so disposal in
 * stopServers removes them all.
 */
package dev.zenrezo.lsp.impl

import com.google.gson.JsonElement
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.EditorFactory
import com.intellij.openapi.editor.event.DocumentEvent
import com.intellij.openapi.editor.event.DocumentListener
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.FileDocumentManagerListener
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.FileEditorManagerListener
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileManager
import dev.ide.lsp.features.documentSynchronization.DidChange
import dev.ide.lsp.features.documentSynchronization.DidSave
import dev.ide.lsp.features.documentSynchronization.RegisterWatchedFiles
import dev.ide.lsp.features.documentSynchronization.WatchedFilesManager
import dev.ide.lsp.features.documentSynchronization.didCloseDocument
import dev.ide.lsp.features.documentSynchronization.openTextSync
import dev.ide.lsp.features.documentSynchronization.reopenTextSync
import dev.ide.lsp.features.documentSynchronization.willSaveDocument
import dev.j_a.ide.lsp.api.descriptor.LanguageServerDescriptor
import dev.j_a.ide.lsp.api.uri.DocumentUri
import dev.j_a.ide.lsp.api.uri.DocumentUris
import dev.j_a.ide.lsp.impl.ClientCapabilitiesFactory
import dev.j_a.ide.lsp.kotlin.services.adapters.LanguageClientAdapter
import dev.j_a.ide.lsp.lsp4j.IntWorkDoneSequence
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.future.await
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import org.eclipse.lsp4j.ClientInfo
import org.eclipse.lsp4j.DidChangeWatchedFilesRegistrationOptions
import org.eclipse.lsp4j.DidSaveTextDocumentParams
import org.eclipse.lsp4j.InitializeParams
import org.eclipse.lsp4j.InitializedParams
import org.eclipse.lsp4j.TextDocumentContentChangeEvent
import org.eclipse.lsp4j.TextDocumentSaveReason
import org.eclipse.lsp4j.VersionedTextDocumentIdentifier
import org.eclipse.lsp4j.WillSaveTextDocumentParams
import org.eclipse.lsp4j.jsonrpc.json.MessageJsonHandler
import org.eclipse.lsp4j.jsonrpc.Launcher
import org.eclipse.lsp4j.services.LanguageServer
import java.io.File

/** The project's language servers, kept in step with the IDE's documents and files while they run. */
class ServerManager(val project: Project, private val scope: CoroutineScope) {
    /**
     * Only ever replaced whole, never changed in place; Volatile lets other threads see the latest
     * list.
     */
    @Volatile
    private var servers: List<ServerHolder<LanguageServer>> = emptyList()
    /**
     * Holders that are not yet started, failed to start or were stopped have a null server and are
     * left out.
     */
    val runningServers: List<ManagedLanguageServer<*>> get() = servers.mapNotNull { it.server }

    fun start(descriptors: List<LanguageServerDescriptor<*>>): Job {
        @Suppress("UNCHECKED_CAST")
        servers = descriptors.map { ServerHolder(it as LanguageServerDescriptor<LanguageServer>) }
        return scope.launch { ServerStartLambda(this@ServerManager, servers).invoke(this) }
    }

    fun stop(): Job = scope.launch { ServerStopLambda(this@ServerManager, servers).invoke(this) }

    suspend fun runServers(servers: List<ServerHolder<LanguageServer>>) {
        for (holder in servers) {
            // Servers start one after another; if runServer throws, the loop ends and later
            // holders keep a null server.
            holder.server = runServer(holder.descriptor)
        }
    }

    suspend fun stopServers(servers: List<ServerHolder<LanguageServer>>) {
        for (holder in servers) {
            val server = holder.server ?: continue
            holder.server = null
            try {
                // shutdown gets at most TIMEOUT to answer, and exit follows even when that wait
                // times out.
                withTimeoutOrNull(TIMEOUT) { server.languageServer.shutdown().await() }
                server.languageServer.exit()
            } catch (e: Exception) {
                // A failed shutdown or exit is only logged, so the cleanup below still runs.
                server.logger.warn("Shutdown of ${server.descriptor.name} failed", e)
            }
            server.client.shutdownProgress()
            Disposer.dispose(server.disposable)
            // The process gets TIMEOUT to end on its own; a timeout yields null, and
            // destroyForcibly then ends it.
            withTimeoutOrNull(TIMEOUT) { server.process.onExit().await() } ?: server.process.destroyForcibly()
            server.serverScope.cancel()
        }
    }

    private suspend fun <T : LanguageServer> runServer(descriptor: LanguageServerDescriptor<T>): ManagedLanguageServer<T> {
        // The server runs in the project's base directory and speaks JSON-RPC over stdin and
        // stdout; its stderr goes to the IDE's own.
        val process = ProcessBuilder(descriptor.createCommandLine(project))
            .directory(File(project.basePath))
            .redirectError(ProcessBuilder.Redirect.INHERIT)
            .start()
        val capabilities = ClientCapabilitiesFactory.create()
        val client = ProjectLanguageClient(project, descriptor, IntWorkDoneSequence(), capabilities)
        // A child of the manager's job, so cancelling the manager's scope ends every server.
        // SupervisorJob keeps one failing coroutine from cancelling the rest, and parallelism 1
        // runs this server's coroutines one at a time.
        val serverScope = CoroutineScope(
            SupervisorJob(scope.coroutineContext[Job]) + Dispatchers.Default.limitedParallelism(1) + CoroutineName(descriptor.name)
        )
        val launcher: Launcher<T> = Launcher.Builder<T>()
            .setLocalService(LanguageClientAdapter(client, serverScope))
            .setRemoteInterface(descriptor.serverInterface)
            .setInput(process.inputStream)
            .setOutput(process.outputStream)
            .create()
        // Must start before initialize is sent, or its reply would never be read.
        launcher.startListening()
        val server = ManagedLanguageServer(descriptor, serverScope, launcher.remoteProxy, client, capabilities, process, gson)
        client.initServer(server, gson, ServerDocumentUriProvider)

        val folders = descriptor.workspaceFolders.findWorkspaceFolders(project).mapNotNull { it.asWorkspaceFolder(server) }
        val result = server.languageServer.initialize(InitializeParams().apply {
            processId = ProcessHandle.current().pid().toInt()
            clientInfo = ClientInfo("lsp-client")
            this.capabilities = capabilities
            workspaceFolders = folders
            @Suppress("DEPRECATION")
            rootUri = folders.firstOrNull()?.uri
        }).await()
        // Stored before any feature check, since isSupported and positionEncoding read these
        // capabilities.
        client.serverCapabilitiesStore.serverCapabilities = result.capabilities
        server.serverInfo = result.serverInfo
        client.attachConfiguration(server)
        // Listeners go on before initialized is sent, so no event after that point is missed.
        synchronize(server)
        server.languageServer.initialized(InitializedParams())

        // Files opened before the listener existed raise no fileOpened, so supported open files
        // are synced here once client.manage accepts them.
        for (file in FileEditorManager.getInstance(project).openFiles) {
            if (descriptor.isSupported(file) && client.manage(file)) server.sendRequest(reopenTextSync(server, file))
        }
        return server
    }

    /** Sends the server the IDE's document and file events while it runs. */
    private fun synchronize(server: ManagedLanguageServer<*>) {
        val client = server.client
        project.messageBus.connect(server.disposable).subscribe(FileEditorManagerListener.FILE_EDITOR_MANAGER, object : FileEditorManagerListener {
            override fun fileOpened(source: FileEditorManager, file: VirtualFile) {
                if (server.descriptor.isSupported(file) && client.manage(file)) server.sendRequest(openTextSync(server, file))
            }

            override fun fileClosed(source: FileEditorManager, file: VirtualFile) {
                val uri = server.uriFromClient(file)
                // didClose is sent only for a managed file that unmanage then accepts.
                if (client.isManaged(uri) && client.unmanage(uri)) server.sendRequest(didCloseDocument(uri))
            }
        })
        EditorFactory.getInstance().eventMulticaster.addDocumentListener(object : DocumentListener {
            override fun documentChanged(event: DocumentEvent) {
                // The multicaster reports changes to every document; documents this server does
                // not manage are skipped.
                val uri = server.managedUri(event.document) ?: return
                // modificationStamp, narrowed to Int, serves as the version; WorkspaceEditApplier
                // checks edit versions against the same stamp.
                val identifier = VersionedTextDocumentIdentifier(uri.uri, event.document.modificationStamp.toInt())
                // Every change sends the whole document text, not the edited range.
                val changes = listOf(TextDocumentContentChangeEvent(event.document.text))
                server.sendRequest { DidChange(identifier, changes).invoke(it) }
            }
        }, server.disposable)

        val application = ApplicationManager.getApplication().messageBus.connect(server.disposable)
        application.subscribe(FileDocumentManagerListener.TOPIC, object : FileDocumentManagerListener {
            override fun beforeDocumentSaving(document: Document) {
                val uri = server.managedUri(document) ?: return
                // Every save is reported with reason Manual, whatever triggered it.
                server.sendRequest(willSaveDocument(WillSaveTextDocumentParams(DocumentUris.asIdentifier(uri), TextDocumentSaveReason.Manual)))
            }

            override fun afterDocumentSaved(document: Document) {
                val uri = server.managedUri(document) ?: return
                server.sendRequest { DidSave(DidSaveTextDocumentParams(DocumentUris.asIdentifier(uri))).invoke(it) }
            }
        })
        val watchedFiles = WatchedFilesManager(server.descriptor.name)
        // Receives every VFS change batch until the server is disposed.
        application.subscribe(VirtualFileManager.VFS_CHANGES, watchedFiles)
        // Only registrations of workspace/didChangeWatchedFiles are handled; unregistering drops
        // the watchers under watchedFiles.clientId.
        client.serverCapabilitiesStore.addRegistrationListener { method, options, registered ->
            if (method != WATCHED_FILES) return@addRegistrationListener
            if (!registered) return@addRegistrationListener watchedFiles.unregisterWatchers(watchedFiles.clientId)
            // The options arrive as raw JSON and are parsed with lsp4j's Gson, so its type
            // adapters apply.
            val registrationOptions = gson.fromJson(options as JsonElement, DidChangeWatchedFilesRegistrationOptions::class.java)
            server.serverScope.launch(start = CoroutineStart.UNDISPATCHED) { RegisterWatchedFiles(watchedFiles, server, registrationOptions).invoke(this) }
        }
    }

    /**
     * Null for a document with no file, or for one this server does not manage.
     */
    private fun ManagedLanguageServer<*>.managedUri(document: Document): DocumentUri? =
        FileDocumentManager.getInstance().getFile(document)?.let(::uriFromClient)?.takeIf(client::isManaged)

    private companion object {
        const val TIMEOUT = 5000L
        const val WATCHED_FILES = "workspace/didChangeWatchedFiles"
        // Configured like lsp4j's message handler and shared by all servers, also for decoding
        // partial results.
        val gson = MessageJsonHandler(emptyMap()).gson
    }
}
