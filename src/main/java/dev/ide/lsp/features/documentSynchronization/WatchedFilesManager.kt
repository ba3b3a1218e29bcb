/*
 * Forwards file-system changes to language servers as watched-file notifications. Servers register
 * lists of FileSystemWatcher under a registration id. After each batch of file events, the
 * listener walks every registration and turns each event into a created, deleted or changed
 * FileEvent carrying that server's URI. It keeps only the events that some watcher's kind and glob
 * accept, and sends a non-empty list through the configuration's request queue. matchesGlob is
 * also used for document selectors elsewhere.
 */
package dev.ide.lsp.features.documentSynchronization

import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.newvfs.BulkFileListener
import com.intellij.openapi.vfs.newvfs.events.VFileCreateEvent
import com.intellij.openapi.vfs.newvfs.events.VFileDeleteEvent
import com.intellij.openapi.vfs.newvfs.events.VFileEvent
import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import org.eclipse.lsp4j.FileChangeType
import org.eclipse.lsp4j.FileEvent
import org.eclipse.lsp4j.FileSystemWatcher
import java.net.URI
import java.nio.file.FileSystems
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap

/** Sends a server the file changes on disk that match the watchers registered for [clientId]. */
internal class WatchedFilesManager(val clientId: String) : BulkFileListener {
    /**
     * Keyed by registration id; each value is the server together with all the watchers registered
     * under that id.
     */
    private val registered = ConcurrentHashMap<String, Pair<LanguageServerConfiguration<*>, List<FileSystemWatcher>>>()

    fun registerWatchers(configuration: LanguageServerConfiguration<*>, clientId: String, watchers: List<FileSystemWatcher>) {
        // A second registration under the same id appends its watchers to the earlier ones, and
        // the newer configuration replaces the old one.
        registered.merge(clientId, configuration to watchers) { old, new -> configuration to old.second + new.second }
    }

    fun unregisterWatchers(clientId: String) {
        registered.remove(clientId)
    }

    override fun after(events: List<VFileEvent>) {
        // Each server gets only the events that one of its own watchers matches. Any event that is
        // neither a create nor a delete counts as Changed.
        for ((configuration, watchers) in registered.values) {
            val changes = events.mapNotNull { event ->
                val type = when (event) {
                    is VFileCreateEvent -> FileChangeType.Created
                    is VFileDeleteEvent -> FileChangeType.Deleted
                    else -> FileChangeType.Changed
                }
                val uri = configuration.uriFromClient(event.file).uri
                FileEvent(uri, type).takeIf { watchers.any { it.matches(event.file, type) } }
            }
            // When none of the batch's events matched, nothing is sent to that server.
            if (changes.isNotEmpty()) configuration.sendRequest { DidChangeWatchedFiles(changes).invoke(it) }
        }
    }

    private fun FileSystemWatcher.matches(file: VirtualFile, type: FileChangeType): Boolean {
        // The LSP watch kind is a bit set of create 1, change 2 and delete 4, and 1 shl (value -
        // 1) maps Created, Changed and Deleted (1, 2, 3) onto those bits. A Deleted event gives
        // bit 4, so a watcher of kind 3 rejects it. A missing kind counts as 7, with all three
        // bits set.
        if ((kind ?: 7) and (1 shl (type.value - 1)) == 0) return false
        val path = Path.of(file.path)
        if (globPattern.isLeft) return matchesGlob(globPattern.left, path)
        val relative = globPattern.right
        // A relative pattern's base is either a workspace folder's URI or a plain URI string. The
        // file must lie under that base, and the pattern is matched against the path relative to
        // it.
        val base = Path.of(URI(relative.baseUri.map({ it.uri }, { it })))
        return path.startsWith(base) && matchesGlob(relative.pattern, base.relativize(path))
    }
}

/** Whether [path] matches the LSP glob [pattern]; a leading `**` also matches no folder. */
internal fun matchesGlob(pattern: String, path: Path): Boolean =
    FileSystems.getDefault().getPathMatcher("glob:$pattern").matches(path) ||
        pattern.startsWith("**/") && matchesGlob(pattern.removePrefix("**/"), path)
