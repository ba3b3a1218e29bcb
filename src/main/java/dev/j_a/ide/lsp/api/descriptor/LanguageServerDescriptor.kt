/*
 * Describes the server a plug-in supplies. It gives the command that starts the server, which
 * files it takes, and the language id of each file. It also holds overridable parts for settings,
 * logging, message display and workspace folders. ClientConfiguration holds the JSON settings and
 * tells its listeners when they are replaced. getConfigurationValue follows a dotted section
 * through nested objects, so with settings {"a":{"b":2}}, section a.b gives 2, section a.c gives
 * null, and no section gives all of the settings.
 */
package dev.j_a.ide.lsp.api.descriptor

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.intellij.openapi.Disposable
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.VirtualFile
import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.descriptor.customization.ClientWindowUserInterfaceSupport
import org.eclipse.lsp4j.ConfigurationItem
import org.eclipse.lsp4j.WorkspaceFolder
import org.eclipse.lsp4j.services.LanguageServer
import java.util.concurrent.CopyOnWriteArrayList

/** Handed in by a plug-in: which language server to run, and for which files; its parts have defaults. */
abstract class LanguageServerDescriptor<T : LanguageServer>(val name: String, val serverInterface: Class<T>) {
    /** The command that starts the server, talking LSP on its stdin and stdout. */
    abstract fun createCommandLine(project: Project): List<String>

    abstract fun isSupported(file: VirtualFile): Boolean

    /**
     * By default the id is the bare extension, or an empty string for a file without one.
     */
    open fun getLanguageId(file: VirtualFile): String = file.extension.orEmpty()

    open val clientConfiguration = ClientConfiguration()
    open val serverSupport = ServerSupport(name)
    open val clientCustomization = ClientCustomization()
    open val workspaceFolders = WorkspaceFolderProvider()
}

/** The settings the client hands the server (`workspace/configuration`, `workspace/didChangeConfiguration`). */
open class ClientConfiguration(settings: JsonObject = JsonObject()) {
    /**
     * Each listener is removed when the Disposable it was added with is disposed.
     */
    private val listeners = CopyOnWriteArrayList<(Any) -> Unit>()

    /** Setting new settings tells the listeners. */
    var settings: JsonObject = settings
        set(value) {
            // Only reassigning settings notifies listeners; changing the existing JsonObject in
            // place does not.
            field = value
            listeners.forEach { it(value) }
        }

    fun addConfigurationListener(parent: Disposable, listener: (settings: Any) -> Unit) {
        listeners += listener
        // The listener is removed by identity when parent is disposed.
        Disposer.register(parent) { listeners -= listener }
    }

    /** The value at the item's dotted section, all settings where it names none. */
    open fun getConfigurationValue(item: ConfigurationItem): Any? =
        item.section?.split('.')?.fold(settings as JsonElement?) { value, key -> (value as? JsonObject)?.get(key) } ?: settings.takeIf { item.section == null }
}

open class ServerSupport(name: String) {
    /**
     * The logger's category is #lsp. followed by the descriptor's name.
     */
    open val logger: Logger = Logger.getInstance("#lsp.$name")
}

open class ClientCustomization {
    /**
     * Controls how a server's messages are shown.
     */
    open val windowUserInterfaceSupport = ClientWindowUserInterfaceSupport()
}

/**
 * By default a single workspace folder is used: the project's base directory.
 */
open class WorkspaceFolderProvider {
    /** The project's folder. */
    open fun findWorkspaceFolders(project: Project): List<LanguageServerWorkspaceFolder> =
        listOf(LanguageServerWorkspaceFolder(VirtualFile(project.basePath)))
}

class LanguageServerWorkspaceFolder(val root: VirtualFile) {
    /**
     * Gives null once the root is no longer valid, so a deleted folder is left out.
     */
    fun asWorkspaceFolder(configuration: LanguageServerConfiguration<*>): WorkspaceFolder? =
        if (root.isValid) WorkspaceFolder(configuration.uriFromClient(root).uri, root.name) else null
}
