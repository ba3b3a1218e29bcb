/*
 * Connects a language server's client-side callbacks to the IDE. It applies workspace edits, shows
 * messages and documents, forwards diagnostics, log output and refresh requests over the project
 * message bus, and tracks work-done progress and partial results. Progress cancellation and
 * partial-result dispatch reach the server only after initServer has run. Edits, diagnostics,
 * refreshes and manage read the lateinit configuration, which attachConfiguration sets. Managed
 * file URIs live in one concurrent set that manage, unmanage and isManaged share. Log and error
 * texts come from a companion table that is decoded once at class load and cached per entry on
 * first lookup.
 */
package dev.zenrezo.lsp.impl

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.intellij.icons.AllIcons
import com.intellij.ide.BrowserUtil
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.EDT
import com.intellij.openapi.command.writeCommandAction
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.fileEditor.OpenFileDescriptor
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.Messages
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileManager
import com.intellij.psi.PsiDocumentManager
import dev.j_a.ide.lsp.DefaultServerCapabilitiesStore
import dev.j_a.ide.lsp.WorkDoneProgressManager
import dev.j_a.ide.lsp.api.IdeLanguageClient
import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.LanguageServerMessageBundle
import dev.j_a.ide.lsp.api.client.LanguageServerPushDiagnosticsListener
import dev.j_a.ide.lsp.api.client.LanguageServerRefreshListener
import dev.j_a.ide.lsp.api.clientCapabilities.ClientFeature
import dev.j_a.ide.lsp.api.clientCapabilities.ClientFeatures
import dev.j_a.ide.lsp.api.clientCapabilities.contains
import dev.j_a.ide.lsp.api.descriptor.LanguageServerDescriptor
import dev.j_a.ide.lsp.api.descriptor.LanguageServerLogMessageListener
import dev.j_a.ide.lsp.api.descriptor.customization.ClientWindowUserInterfaceSupport
import dev.j_a.ide.lsp.api.serverCapabilities.ServerCapabilitiesStore
import dev.j_a.ide.lsp.api.serverCapabilities.ServerFeatures
import dev.j_a.ide.lsp.api.uri.DocumentUri
import dev.j_a.ide.lsp.kotlin.services.adapters.CancellationListener
import dev.j_a.ide.lsp.lsp4j.IntWorkDoneSequence
import dev.j_a.ide.lsp4j.RunSafely
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.eclipse.lsp4j.ApplyWorkspaceEditParams
import org.eclipse.lsp4j.ApplyWorkspaceEditResponse
import org.eclipse.lsp4j.ClientCapabilities
import org.eclipse.lsp4j.ConfigurationParams
import org.eclipse.lsp4j.DidChangeConfigurationParams
import org.eclipse.lsp4j.LogTraceParams
import org.eclipse.lsp4j.MessageActionItem
import org.eclipse.lsp4j.MessageParams
import org.eclipse.lsp4j.MessageType
import org.eclipse.lsp4j.ProgressParams
import org.eclipse.lsp4j.PublishDiagnosticsParams
import org.eclipse.lsp4j.RegistrationParams
import org.eclipse.lsp4j.ShowDocumentParams
import org.eclipse.lsp4j.ShowDocumentResult
import org.eclipse.lsp4j.ShowMessageRequestParams
import org.eclipse.lsp4j.UnregistrationParams
import org.eclipse.lsp4j.WorkDoneProgressBegin
import org.eclipse.lsp4j.WorkDoneProgressCancelParams
import org.eclipse.lsp4j.WorkDoneProgressCreateParams
import org.eclipse.lsp4j.WorkDoneProgressEnd
import org.eclipse.lsp4j.WorkDoneProgressReport
import org.eclipse.lsp4j.WorkspaceFolder
import org.eclipse.lsp4j.jsonrpc.messages.Either
import org.eclipse.lsp4j.services.LanguageServer
import java.util.concurrent.CancellationException
import java.util.concurrent.CopyOnWriteArraySet
import javax.swing.Icon

/**
 * One client per descriptor and project. The constructor only stores its arguments, so the two
 * init methods below must be called before the server starts sending requests that touch server or
 * configuration.
 */
@Suppress("UnstableApiUsage")
open class ProjectLanguageClient(
    private val project: Project,
    val descriptor: LanguageServerDescriptor<*>,
    override val workDoneSequence: IntWorkDoneSequence,
    private val clientCapabilities: ClientCapabilities,
) : IdeLanguageClient, CancellationListener {
    /**
     * Assigned only by initServer. Reading it earlier throws UninitializedPropertyAccessException,
     * which is why the progress-cancel callback checks isInitialized first.
     */
    private lateinit var server: ManagedLanguageServer<out LanguageServer>
    /**
     * Assigned only by attachConfiguration. applyEdit, publishDiagnostics and the message handlers
     * check isInitialized before use; manage, workspaceFolders and publishEditorRefresh read it
     * directly.
     */
    private lateinit var configuration: LanguageServerConfiguration<*>
    /**
     * Created in initServer. registerCapability and unregisterCapability use it without a check,
     * so a registration that arrives before initServer throws.
     */
    lateinit var serverCapabilitiesStore: ServerCapabilitiesStore
        private set

    /**
     * Holds the client-side string form of each managed URI. A CopyOnWriteArraySet lets isManaged
     * read without locking while manage and unmanage copy the backing array. Adding an existing
     * URI is rejected, so manage returns false for a file that is already managed.
     */
    private val managedClientUris = CopyOnWriteArraySet<String>()
    /**
     * The lambda runs when a progress the manager shows is cancelled in the IDE. It turns that
     * into a window/workDoneProgress/cancel notification to the server, or only a warning if no
     * server has been attached yet.
     */
    private val progressManager =
        WorkDoneProgressManager(project) { token ->
            if (!::server.isInitialized) {
                LOG.warn(decrypt(-24044, 18436) + token)
            } else {
                // The notification is sent asynchronously in the server's own scope, so the caller
                // does not wait on the server and the send is tied to the server's lifetime.
                server.serverScope.launch {
                    server.languageServer.cancelProgress(WorkDoneProgressCancelParams(token))
                }
            }
        }

    /**
     * Only logs an error when the client did not advertise the feature. It does not throw, so the
     * caller goes on handling the message anyway.
     */
    private fun checkClientFeature(feature: ClientFeature) {
        if (!clientCapabilities.contains(feature)) {
            LOG.error(decrypt(-24054, 25376) + feature)
        }
    }

    /**
     * Binds the running server and builds the capabilities store from the given Gson and URI
     * provider. Call it before dynamic registrations or progress cancellations can arrive.
     */
    fun initServer(
        server: ManagedLanguageServer<*>,
        gson: Gson,
        uriProvider: ServerDocumentUriProvider,
    ) {
        this.server = server
        serverCapabilitiesStore = DefaultServerCapabilitiesStore(gson, uriProvider)
    }

    /** Attaches the server configuration and listens for client configuration changes. */
    fun attachConfiguration(configuration: LanguageServerConfiguration<*>) {
        this.configuration = configuration
        // The listener is tied to configuration.disposable, so it stops when that disposable is
        // disposed. Support is checked on each settings change rather than once at attach time.
        descriptor.clientConfiguration.addConfigurationListener(this.configuration.disposable) { settings ->
            if (this.configuration.isSupported(
                    null,
                    ServerFeatures.Workspace.didChangeConfiguration,
                    ClientFeatures.Workspace.didChangeConfiguration
                )
            ) {
                configuration.logger.debug(decrypt(-24037, -25069))
                // Pushes the new settings object unchanged as workspace/didChangeConfiguration
                // through the configuration's request path.
                this.configuration.sendRequest { languageServer ->
                    languageServer.workspaceService.didChangeConfiguration(DidChangeConfigurationParams(settings))
                }
            }
        }
    }

    fun shutdownProgress() {
        // Cancels every open progress, for example during shutdown. CancellationException is
        // rethrown so coroutine cancellation still propagates. Any other failure is only logged as
        // a warning, so the caller's shutdown continues.
        try {
            progressManager.cancelAll()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Logger.getInstance(RunSafely.javaClass).warn(decrypt(-24045, -27186), e)
        }
    }

    override fun isManaged(uri: DocumentUri): Boolean {
        // Membership is an exact match on the clientUri string, so two URIs that differ only in
        // encoding or case count as different files.
        return uri.clientUri in managedClientUris
    }

    override fun manage(file: VirtualFile): Boolean {
        // Converts the file with configuration.uriFromClient, so this needs attachConfiguration
        // first. The result is true only when the URI was not already in the set.
        return managedClientUris.add(configuration.uriFromClient(file).clientUri)
    }

    override fun unmanage(uri: DocumentUri): Boolean {
        // Returns false and logs a warning for a URI that was never managed or was already
        // removed. No exception is thrown.
        val removed = managedClientUris.remove(uri.clientUri)
        if (!removed) LOG.warn(decrypt(-24056, 8871) + uri)
        return removed
    }

    override fun requestCancelled(token: Either<String, Int>) {
        // Called when a request's token is cancelled. It drops the progress shown for that token
        // through the same manager that createProgress fills.
        LOG.debug(decrypt(-24034, 26782) + token)
        progressManager.cancel(token)
    }

    override suspend fun registerCapability(params: RegistrationParams) {
        // Each registration is stored in the order given. An empty list changes nothing.
        for (registration in params.registrations) {
            serverCapabilitiesStore.register(registration)
        }
    }

    override suspend fun unregisterCapability(params: UnregistrationParams) {
        for (registration in params.unregisterations) {
            serverCapabilitiesStore.unregister(registration)
        }
    }

    override suspend fun applyEdit(params: ApplyWorkspaceEditParams): ApplyWorkspaceEditResponse {
        // An edit that arrives before attachConfiguration is refused with applied=false instead of
        // throwing, because the applier needs the configuration to map URIs.
        if (!::configuration.isInitialized) {
            LOG.error(decrypt(-24042, 18797))
            return ApplyWorkspaceEditResponse(false)
        }
        try {
            // Runs the whole edit as one undoable write command. The server's label is used as its
            // name when present, otherwise a bundle text. Only LanguageServerException is turned
            // into applied=false; any other exception propagates to the caller.
            writeCommandAction(project, params.label ?: LanguageServerMessageBundle.i18n(decrypt(-24053, 25622))) {
                WorkspaceEditApplier.apply(configuration, params.edit)
            }
        } catch (e: LanguageServerException) {
            WorkspaceEditApplier.reportFailure(null, e)
            return ApplyWorkspaceEditResponse(false)
        }

        // After a successful edit, all documents are committed on the EDT so PSI matches the
        // edited text before the server is told the edit was applied.
        withContext(Dispatchers.EDT) {
            PsiDocumentManager.getInstance(project).commitAllDocuments()
        }
        return ApplyWorkspaceEditResponse(true)
    }

    /**
     * Telemetry events from the server are accepted and ignored.
     */
    override fun telemetryEvent(o: Any) {
        // Do nothing.
    }

    override suspend fun publishDiagnostics(params: PublishDiagnosticsParams) {
        // Diagnostics that arrive before attachConfiguration are dropped after an error log,
        // because URI mapping and listeners need the configuration.
        if (!::configuration.isInitialized) {
            LOG.error(decrypt(-24040, -20112))
            return
        }
        // A sync publisher calls every listener on the current thread before returning.
        val publisher = project.messageBus.syncPublisher(LanguageServerPushDiagnosticsListener.TOPIC)

        try {
            publisher.receivedPushDiagnostics(configuration, params)
            // The refresh targets only the file the diagnostics belong to, after mapping the
            // server URI back to the client form.
            publishEditorRefresh(
                LanguageServerRefreshListener.EditorRefreshReason.TextDocumentPushDiagnostics,
                uri = configuration.uriFromServer(params.uri)
            )
        } finally {
            // Runs in finally, so listeners get the after-call even when a listener or the refresh
            // throws.
            publisher.afterReceivedPushDiagnostics(configuration, params)
        }
    }

    override suspend fun showMessage(params: MessageParams) {
        // Every message is written to the debug log first, even one that is not shown afterwards.
        descriptor.serverSupport.logger.debug(
            decrypt(-24038, 9758) + params.type + decrypt(-24036, -7233) + params.message
        )
        val windowUiSupport =
            descriptor.clientCustomization.windowUserInterfaceSupport
        // The window UI support decides per message whether and how it is displayed. Suppressed
        // ends the call right after the debug log.
        val displayType = windowUiSupport.getMessageType(params)

        if (displayType == ClientWindowUserInterfaceSupport.MessageDisplayType.Suppressed) {
            return
        }

        // Uses the name the server reported during initialization, falling back to a bundle text
        // when the configuration or its server info is absent.
        val serverName =
            (if (::configuration.isInitialized) configuration.serverInfo?.name else null)
                ?: LanguageServerMessageBundle.i18n(decrypt(-24049, -20365))

        // The display runs on the EDT because it creates Swing UI.
        withContext(Dispatchers.EDT) {
            windowUiSupport.displayMessage(project, serverName, params, displayType, iconFor(params.type))
        }
    }

    override suspend fun showMessageRequest(params: ShowMessageRequestParams): MessageActionItem? {
        // In unit-test mode no dialog is shown and the server gets a null answer, which means no
        // action was chosen.
        if (ApplicationManager.getApplication().isUnitTestMode) {
            return null
        }
        val serverName =
            (if (::configuration.isInitialized) configuration.serverInfo?.name else null)
                ?: LanguageServerMessageBundle.i18n(decrypt(-24046, -2334))

        return withContext(Dispatchers.EDT) {
            // A null action list becomes empty, so the dialog then has no buttons and the result
            // can only map to null.
            val actions = params.actions.orEmpty()
            // showDialog returns the index of the pressed button, or -1 when the dialog is closed.
            // The 0 makes the first button the default.
            val result = Messages.showDialog(
                project,
                params.message,
                serverName,
                actions.map { it.title }.toTypedArray(),
                0,
                iconFor(params.type)
            )
            // getOrNull maps the index back to an item. With actions [Yes, No], pressing No
            // returns 1 and thus No, while closing the dialog returns -1 and thus null.
            actions.getOrNull(result)
        }
    }

    override suspend fun showDocument(params: ShowDocumentParams): ShowDocumentResult {
        return withContext(Dispatchers.EDT) {
            // Only an explicit external=true opens the URI in the browser. That always reports
            // success, without checking whether the URI exists.
            if (params.external == true) {
                BrowserUtil.browse(params.uri)
                return@withContext ShowDocumentResult(true)
            }
            // A URI that the virtual file system cannot resolve is answered with success=false.
            val file = VirtualFileManager.getInstance().findFileByUrl(params.uri)
                ?: return@withContext ShowDocumentResult(false)
            // takeFocus is honoured only when it is explicitly false. Null, like true, requests
            // focus.
            OpenFileDescriptor(project, file).navigate(params.takeFocus != false)
            ShowDocumentResult(true)
        }
    }

    override suspend fun workspaceFolders(): List<WorkspaceFolder> {
        // Folders that asWorkspaceFolder cannot convert (null) are left out, so the list may be
        // shorter than the folders found.
        return descriptor.workspaceFolders.findWorkspaceFolders(project).mapNotNull { it.asWorkspaceFolder(configuration) }
    }

    override suspend fun workspaceConfiguration(params: ConfigurationParams): List<Any?> {
        val clientConfiguration = descriptor.clientConfiguration
        // Answers each requested item in order, so the result has exactly one entry per item, with
        // null where getConfigurationValue returns null.
        return params.items.map { clientConfiguration.getConfigurationValue(it) }
    }

    override suspend fun createProgress(params: WorkDoneProgressCreateParams) {
        // Registers the token so later begin, report and end notifications with it have a progress
        // to update.
        checkClientFeature(ClientFeatures.Window.workDoneProgressCreate)
        progressManager.create(params.token)
    }

    override fun notifyProgress(params: ProgressParams) {
        // The left side of the value carries a work-done progress step. A null cancellable counts
        // as false, and the percentage is passed through as given, null included.
        if (params.value.isLeft) {
            checkClientFeature(ClientFeatures.Window.workDoneProgressCreate)

            // requireNotNull throws IllegalArgumentException for a missing token instead of
            // updating an unknown progress.
            val token = requireNotNull(params.token) { decrypt(-24048, -16531) }

            when (val progress = params.value.left) {
                is WorkDoneProgressBegin -> progressManager.begin(
                    token,
                    progress.title,
                    progress.message,
                    progress.cancellable == true,
                    progress.percentage
                )

                is WorkDoneProgressReport -> progressManager.report(
                    token,
                    progress.message,
                    progress.cancellable == true,
                    progress.percentage
                )

                is WorkDoneProgressEnd -> progressManager.end(token, progress.message)
            }
            return
        }

        // The right side carries a partial result for a pending request, found by the same token.
        if (params.value.isRight) {
            val token = requireNotNull(params.token) { decrypt(-24035, 14790) }

            dispatchResponse(token, params.value.right)
        }
    }

    override suspend fun logMessage(params: MessageParams) {
        // After the project is disposed its message bus is not used, so messages that arrive late
        // are dropped.
        if (project.isDisposed) return

        val publisher = project.messageBus.syncPublisher(LanguageServerLogMessageListener.TOPIC)
        publisher.logMessage(params)
    }

    override fun logTrace(params: LogTraceParams) {
        // Same disposal guard as logMessage, for trace output.
        if (project.isDisposed) return

        val publisher = project.messageBus.syncPublisher(LanguageServerLogMessageListener.TOPIC)
        publisher.logTraceMessage(params)
    }

    override suspend fun refreshSemanticTokens() {
        publishEditorRefresh(LanguageServerRefreshListener.EditorRefreshReason.SemanticTokens)
    }

    override suspend fun refreshCodeLenses() {
        publishEditorRefresh(LanguageServerRefreshListener.EditorRefreshReason.CodeLenses)
    }

    override suspend fun refreshInlayHints() {
        publishEditorRefresh(LanguageServerRefreshListener.EditorRefreshReason.InlayHints)
    }

    override suspend fun refreshInlineValues() {
        // Inline value refreshes are published with the InlayValues reason.
        publishEditorRefresh(LanguageServerRefreshListener.EditorRefreshReason.InlayValues)
    }

    override suspend fun refreshDiagnostics() {
        publishEditorRefresh(LanguageServerRefreshListener.EditorRefreshReason.WorkspaceDiagnostics)
    }

    /**
     * A null uri requests a refresh that is not tied to one file. The assert only fires when
     * assertions are enabled; otherwise a missing configuration throws when the lateinit is read
     * below.
     */
    private fun publishEditorRefresh(
        reason: LanguageServerRefreshListener.EditorRefreshReason,
        uri: DocumentUri? = null
    ) {
        assert(::configuration.isInitialized) { decrypt(-24052, -727) }
        if (project.isDisposed) return

        LanguageServerRefreshListener.publishRefresh(
            project,
            configuration,
            reason,
            uri
        )
    }

    private fun dispatchResponse(
        token: Either<String, Int>,
        response: Any?
    ) {
        // Partial results are matched to server.pendingRequests by token. A token with no pending
        // request, for example one that already completed, is ignored after a debug log.
        val request = server.pendingRequests[token]
        if (request == null) {
            if (LOG.isDebugEnabled) {
                LOG.debug(decrypt(-24055, -12158) + token)
            }
            return
        }

        // A null payload or an empty JSON array ends the request with a null result instead of
        // reporting an empty partial result.
        if (response == null || response is JsonArray && response.isEmpty) {
            LOG.debug(decrypt(-24039, 1757) + token)

            // Completion and reporting run in the request's own coroutine scope, so this
            // notification handler does not block on them.
            request.coroutineScope.launch {
                request.complete(null)
            }
            return
        }

        // Any payload that is not a JsonArray fails the cast on the next line even when assertions
        // are disabled.
        assert(response is JsonArray) { decrypt(-24041, -6156) }
        val partialResults = response as JsonArray
        request.coroutineScope.launch {
            // The client itself is passed along with the array so the request can read what it
            // needs from it.
            request.reportPartialResult(partialResults, this@ProjectLanguageClient)
        }
    }

    companion object {
        /**
         * Holds the 23 raw entries that the init block builds. decrypt reads them by index.
         */
        private val ENCRYPTED_STRINGS: Array<String?>
        /**
         * Same size as the raw table. Each slot stays null until decrypt first decodes that entry
         * and then caches the result.
         */
        private val decryptedStrings: Array<String?>
        /**
         * Created last in init, because naming it already calls decrypt, which needs both tables.
         */
        private val LOG: Logger

        // Unpacks the obfuscated string table used by decrypt().
        init {
            // The table size 23 must match the number of chunks in the two packed strings below,
            // or the store into strings fails with an index error.
            val strings = arrayOfNulls<String>(23)
            var count = 0
            // First segment. Its first chunk length is preset to 16, and every later chunk is
            // preceded by one char whose code is that chunk's length.
            var data = "\u00ba\u00a1\u00aa\u00ef\u00b5\u00abI\u008e\u00f7\u00f9=}\u00d6\u00f2\u00b9x5\u00f6j\u00f1\u00c8h\u00f8\u00eb\u00b6\u00bf\u00f4\u00b2\u0097P\u0087\u009a\u00c4W\u00f2\u005c\u00b4\u00b3#\u00c6\u00d4\u00f8u\u009e\u00b3\u0005-I+\u00f8\u00c5\u00cfh\u00cbl2\u00d7\u00a2\u008bA\u00ed\u0088\u0011\u00bc\u00f7\u00fa\u00e6\u0003#+8E\u00aa\u00de\u0083\u0000\u00ce\u00fb\u00d0\u000b\u00dd#\u0004\u00ac\u00873\u00fc\u0095\u00c9\u0001j\u00b6U\u0008\u0018\u0087\u0083a\u00eb\u00e3@\u00bc\u0022j\u008cP\u000cC\u0012\u00b3\u0096~\u0090\u00b5\u00c8\u0008=w\u00e6E\u00dc\u00e9j\u00c5\u00f4\u00feH!\u000cfv\u0019U\u00d5[\u00af\u001f\u00a6\u00d7\u00d3\u00fe\u00c0\u001c!\u00a6\u00f99\u00bc=\u001d\u0015\u0082\u00a1>\u00b4\u000bS\u00b9\u0094u\u008d\u0013Pr\u0009\u0093\u0087\u00f6\u009a\u00b3\u00b2YV\u0099 \u0087\u00f1\u000c\u00d1\u0013n+\u00fd\u00df\u00f7\u0004\u0085n\u00e9\u00c6\u00fet\u00f8\u00b4(\u00af\u00cd\u001c\u00e0\u00f5\u0006\u00a6\u00bb\u00d4\u00bei\u0083\u00e7\u00bbo\u009a\u00d6\u00a2\u0010\u00e2\u00f8a\u00f3|\u00dcKE\u00c1U\u00d5\u0002SF\u001b\u00bb\u00c2\u00ba\u00cf\u0080D \u00b0\u0095\u00b9\u0098s\u009d\u00f5\u00a6\u00ca\u0087m\u00f7\u00a9D\u00f6\u00b1\u00fb\u00eb\u0092\u00fe\u000e\u00b1\u00f83\u00c1\u00a3\u00deD\u00c2u\u0082\u0002\u00a5\u00b8\u008f\u0019,\u00e9\u0008}\u00bc\u0006\u00a9\u000c\u00061@\u00ffE\u0006>\u00dbD\u008bBL\u00c4)\u000e\u0000\u001a\u001f)M\u00e8>\u00caziw\u00bcA\u00bdl9\u0011<\u00b1\u0004K~\u000e\u009ev(\u001d2.1\u00e2\u0098k\u00c3\u0001T/z\u001c\u0018\u00f0\u0098\u0096\u00f6\u0006:\u00ce\u00be\u0004\u00b3\u00f1\u00fe\u00a1\u00a9\u00e8\u00e5\u00ae./\u00f6\u00ee[\u008b\u008a\u0097\u00f80=C\u00aen\u00a0I)\u00a9)\u00d5YT\u00e0kSf\u00f7\u001e\u009b\u00961\u008a\u00ef\u00e6\u0002\u00e1\u00ab\u0017[\u00c26 W\u00ef\u00d7\u00f8\u0015x\u00a2\u00fd\u00b7\u009f\u00fa\u00ad%]\u00a9\u0096\u001d'i)\u00bd\u00f8\u00f4w\u0097\u005cq\u00a2\u00f9\u00a2\u0009A8l\u00a0r\u00d1\u0008<h\u00b6\u009c\u00a4\u00f0\u00f9s\u0001T"
            var dataLength = data.length
            var chunkLength = 16
            var index = -1
            var xorKey = 93
            var lastSegment = false
            while (true) {
                // Moving past the length char lands on the chunk's first char. With the preset
                // length of 16, the first chunk is chars 0 to 15, its successor's length char is
                // at 16, and that chunk starts at 17.
                index++
                val chars = data.substring(index, index + chunkLength).toCharArray()
                var pos = 0
                do {
                    // The mask cycles over seven values by position. Each char is XORed with the
                    // segment key XORed with that mask; for example, at position 0 of the first
                    // segment the char is XORed with 93 xor 36 = 121.
                    val mask = when (pos % 7) {
                        0 -> 36
                        1 -> 15
                        2 -> 24
                        3 -> 118
                        4 -> 105
                        5 -> 20
                        else -> 12
                    }
                    chars[pos] = (chars[pos].code xor (xorKey xor mask)).toChar()
                    pos++
                } while (pos < chars.size)
                // Interning lets equal entries share one String instance.
                strings[count++] = String(chars).intern()
                // index now points at the next length char, or past the end when the segment is
                // finished.
                index += chunkLength
                if (index < dataLength) {
                    chunkLength = data[index].code
                    continue
                }
                if (lastSegment) break
                // When the first segment runs out, the same loop continues over the second one
                // with its own preset chunk length of 24 and key of 17. lastSegment makes the loop
                // stop after this segment.
                data = "\u00d9\u0080\u00d60\u00a9R\u00a4Ch\u000c\u0014\u00e0\u00e3\u00b0\u00f5\u000f\u005c\u00f6\u00e5C\u00dd\u00de\u009f\u00df\u0015\u00a1@pE\u00187mn8(\u000e\u00d8\u00b4c\u009aU\u009e\u00e1+{^\u001a\u00ebd}\u00df\u0094\u00ac.\u00bd\u00fb\u0095\u009e\u0001WA4B\u008b{m(\u0093T\u00e7\u00ca\u00ab\u00c8,\u00c2mTE!V&|\u00fa\u00db\u00be.\u0007\u0082\u00ee\u00c5\u001f\u008f\u00fbW\u00d1\u000e(\u00af=\u00e7\u0096L\u000e~\u00de\u00a6\u00eb\u00e9\u0083\u0011\u001c\u00ccj|\u009e5\u00fb&\u0001\u0018\u000e\u0003\u00f9\u00a0\u0024\u0014\u00a7w(\u00d6\u001a\u00b3sK\u0090-\u00be\u00b6\u0022\u00c9\u00d2\u009f\u00e9[\u0087\u0085\u001cO\u00b2\u001c\u00df\u0083\u0018K\u001f*\u00ba\u00b1\u000eS\u00a8\u0002\u0005\u00e8}\u0084\u0095\u001eI\u00fe~\u00a0\u001f\u00c7\u0017\u0098\u0090\u0098\u00a2\u00c4\u00fa"
                dataLength = data.length
                chunkLength = 24
                index = -1
                xorKey = 17
                lastSegment = true
            }
            ENCRYPTED_STRINGS = strings
            decryptedStrings = arrayOfNulls(23)
            // This call is the first use of decrypt. It can only run here, after both tables have
            // been assigned.
            LOG = Logger.getInstance(decrypt(-24033, 17410))
        }

        /**
         * Error and Warning get their own icons. Every other message type, such as Info or Log,
         * shows the information icon.
         */
        @JvmStatic
        private fun iconFor(type: MessageType): Icon = when (type) {
            MessageType.Error -> AllIcons.General.Error
            MessageType.Warning -> AllIcons.General.Warning
            else -> AllIcons.General.Information
        }

        // Decodes an obfuscated string constant on first use and caches it.
        private fun decrypt(id: Int, key: Int): String {
            // The table index is the low 16 bits of id XORed with a fixed mask. The result must
            // fall within 0 to 22, or the array access throws.
            val index = (id xor 0xffffa21a.toInt()) and 0xffff
            if (decryptedStrings[index] == null) {
                val chars = ENCRYPTED_STRINGS[index]!!.toCharArray()
                // The seed is chosen by a 256-way lookup on the low byte of the entry's first raw
                // char, so the same key gives different streams for different entries.
                val seed = when (chars[0].code and 0xff) {
                    0 -> 26
                    1 -> 78
                    2 -> 81
                    3 -> 11
                    4 -> 181
                    5 -> 20
                    6 -> 216
                    7 -> 146
                    8 -> 69
                    9 -> 68
                    10 -> 206
                    11 -> 186
                    12 -> 220
                    13 -> 219
                    14 -> 247
                    15 -> 77
                    16 -> 107
                    17 -> 215
                    18 -> 42
                    19 -> 203
                    20 -> 222
                    21 -> 33
                    22 -> 73
                    23 -> 133
                    24 -> 55
                    25 -> 240
                    26 -> 5
                    27 -> 231
                    28 -> 15
                    29 -> 31
                    30 -> 142
                    31 -> 23
                    32 -> 204
                    33 -> 30
                    34 -> 150
                    35 -> 57
                    36 -> 21
                    37 -> 174
                    38 -> 234
                    39 -> 97
                    40 -> 254
                    41 -> 35
                    42 -> 175
                    43 -> 223
                    44 -> 200
                    45 -> 197
                    46 -> 94
                    47 -> 74
                    48 -> 129
                    49 -> 252
                    50 -> 145
                    51 -> 98
                    52 -> 96
                    53 -> 227
                    54 -> 46
                    55 -> 126
                    56 -> 245
                    57 -> 43
                    58 -> 158
                    59 -> 172
                    60 -> 36
                    61 -> 19
                    62 -> 130
                    63 -> 178
                    64 -> 123
                    65 -> 53
                    66 -> 191
                    67 -> 184
                    68 -> 221
                    69 -> 169
                    70 -> 217
                    71 -> 180
                    72 -> 139
                    73 -> 246
                    74 -> 119
                    75 -> 0
                    76 -> 116
                    77 -> 40
                    78 -> 83
                    79 -> 243
                    80 -> 79
                    81 -> 60
                    82 -> 248
                    83 -> 249
                    84 -> 250
                    85 -> 187
                    86 -> 95
                    87 -> 137
                    88 -> 67
                    89 -> 168
                    90 -> 189
                    91 -> 230
                    92 -> 12
                    93 -> 101
                    94 -> 244
                    95 -> 125
                    96 -> 202
                    97 -> 117
                    98 -> 140
                    99 -> 100
                    100 -> 45
                    101 -> 183
                    102 -> 255
                    103 -> 1
                    104 -> 201
                    105 -> 104
                    106 -> 3
                    107 -> 157
                    108 -> 131
                    109 -> 112
                    110 -> 49
                    111 -> 241
                    112 -> 228
                    113 -> 194
                    114 -> 124
                    115 -> 93
                    116 -> 177
                    117 -> 173
                    118 -> 44
                    119 -> 63
                    120 -> 61
                    121 -> 76
                    122 -> 136
                    123 -> 27
                    124 -> 135
                    125 -> 155
                    126 -> 88
                    127 -> 52
                    128 -> 120
                    129 -> 209
                    130 -> 128
                    131 -> 50
                    132 -> 91
                    133 -> 208
                    134 -> 14
                    135 -> 190
                    136 -> 87
                    137 -> 165
                    138 -> 242
                    139 -> 48
                    140 -> 218
                    141 -> 105
                    142 -> 7
                    143 -> 71
                    144 -> 226
                    145 -> 235
                    146 -> 132
                    147 -> 121
                    148 -> 51
                    149 -> 179
                    150 -> 153
                    151 -> 24
                    152 -> 159
                    153 -> 199
                    154 -> 10
                    155 -> 162
                    156 -> 82
                    157 -> 72
                    158 -> 80
                    159 -> 212
                    160 -> 164
                    161 -> 251
                    162 -> 213
                    163 -> 22
                    164 -> 193
                    165 -> 84
                    166 -> 161
                    167 -> 28
                    168 -> 229
                    169 -> 18
                    170 -> 171
                    171 -> 8
                    172 -> 106
                    173 -> 147
                    174 -> 29
                    175 -> 185
                    176 -> 214
                    177 -> 115
                    178 -> 90
                    179 -> 210
                    180 -> 122
                    181 -> 196
                    182 -> 253
                    183 -> 56
                    184 -> 151
                    185 -> 236
                    186 -> 110
                    187 -> 176
                    188 -> 103
                    189 -> 127
                    190 -> 148
                    191 -> 38
                    192 -> 182
                    193 -> 141
                    194 -> 58
                    195 -> 144
                    196 -> 62
                    197 -> 134
                    198 -> 32
                    199 -> 198
                    200 -> 39
                    201 -> 102
                    202 -> 225
                    203 -> 160
                    204 -> 237
                    205 -> 149
                    206 -> 4
                    207 -> 9
                    208 -> 85
                    209 -> 108
                    210 -> 54
                    211 -> 205
                    212 -> 16
                    213 -> 86
                    214 -> 37
                    215 -> 154
                    216 -> 170
                    217 -> 109
                    218 -> 34
                    219 -> 65
                    220 -> 89
                    221 -> 118
                    222 -> 13
                    223 -> 2
                    224 -> 163
                    225 -> 138
                    226 -> 66
                    227 -> 239
                    228 -> 64
                    229 -> 111
                    230 -> 211
                    231 -> 188
                    232 -> 59
                    233 -> 232
                    234 -> 6
                    235 -> 41
                    236 -> 113
                    237 -> 166
                    238 -> 233
                    239 -> 224
                    240 -> 25
                    241 -> 47
                    242 -> 17
                    243 -> 75
                    244 -> 152
                    245 -> 156
                    246 -> 195
                    247 -> 207
                    248 -> 238
                    249 -> 70
                    250 -> 99
                    251 -> 167
                    252 -> 192
                    253 -> 92
                    254 -> 143
                    else -> 114
                }
                // Two 8-bit keys come from the low and second byte of key, each minus the seed and
                // wrapped into 0 to 255. For example, a low byte of 16 with seed 26 gives -10,
                // which becomes 246.
                var evenKey = (key and 0xff) - seed
                if (evenKey < 0) {
                    evenKey += 256
                }
                var oddKey = ((key and 0xffff) ushr 8) - seed
                if (oddKey < 0) {
                    oddKey += 256
                }
                // Even and odd positions use separate keys. Each decoded char is XORed into its
                // key after an 8-bit right rotation by 3, so an entry decodes correctly only from
                // its start, in order.
                for (pos in chars.indices) {
                    if (pos % 2 == 0) {
                        chars[pos] = (chars[pos].code xor evenKey).toChar()
                        evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[pos].code) and 0xff
                    } else {
                        chars[pos] = (chars[pos].code xor oddKey).toChar()
                        oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[pos].code) and 0xff
                    }
                }
                // The result is cached, so later calls with the same id skip decoding. The
                // check-then-store is unsynchronized, so two threads may both decode an entry the
                // first time; both produce the same interned text.
                decryptedStrings[index] = String(chars).intern()
            }
            return decryptedStrings[index]!!
        }
    }
}
