package dev.j_a.ide.lsp.testing

import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.FileEditorManager
import org.eclipse.lsp4j.*
import org.eclipse.lsp4j.jsonrpc.messages.Either
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test

class DocumentSyncTest {
    @Test
    fun `opening a file sends didOpen, only to a server that handles it`() = TestIde().start().use { ide ->
        ide.open(ide.file("notes.md", "# no"))
        val file = ide.file("a.txt", "one")
        ide.open(file)
        // notes.md is not a .txt file, so it sends nothing; the two lines are initialize and
        // a.txt's didOpen.
        eventually { ide.received().size == 2 }
        assertEquals("didOpen ${ide.uri(file)} plaintext 0 one", ide.received()[1])
    }

    @Test
    fun `each edit sends didChange with the next version and the text`() = TestIde().start().use { ide ->
        val file = ide.file("a.txt", "one")
        val document = ide.open(file).document
        ide.edt { document.insertString(3, " two") }
        ide.edt { document.insertString(0, "zero ") }
        eventually { ide.received().size == 4 }
        // Versions count up from didOpen's 0, and full sync sends the whole text, such as "zero
        // one two" after the second insert.
        assertEquals(listOf("didChange ${ide.uri(file)} 1 one two", "didChange ${ide.uri(file)} 2 zero one two"), ide.received().drop(2))
    }

    @Test
    fun `saving sends willSave before and didSave after`() = TestIde().start().use { ide ->
        val file = ide.file("a.txt", "one")
        val document = ide.open(file).document
        ide.edt { FileDocumentManager.getInstance().saveDocument(document) }
        eventually { ide.received().size == 4 }
        assertEquals(listOf("willSave ${ide.uri(file)}", "didSave ${ide.uri(file)}"), ide.received().drop(2))
    }

    @Test
    fun `closing the editor sends didClose and stops managing the document`() = TestIde().start().use { ide ->
        val file = ide.file("a.txt", "one")
        val document = ide.open(file).document
        ide.edt { FileEditorManager.getInstance(ide.project).closeFile(file) }
        // This edit after the close must send nothing; only initialize, didOpen and didClose are
        // expected.
        ide.edt { document.insertString(0, "unsent ") }
        eventually { ide.received().size == 3 }
        assertEquals("didClose ${ide.uri(file)}", ide.received()[2])
        assertFalse(ide.server.client.isManaged(ide.server.uriFromClient(file)))
    }

    @Test
    fun `files changed on disk that match a registered watcher are sent until it is unregistered`() = TestIde().start().use { ide ->
        val options = DidChangeWatchedFilesRegistrationOptions(listOf(
            FileSystemWatcher(Either.forLeft("**/*.txt"), WatchKind.Create + WatchKind.Delete),
            FileSystemWatcher(Either.forLeft("**/*.md"))
        ))
        // The .txt watcher's kind is Create + Delete, the mask 1 + 4 = 5, so content changes are
        // not sent. The .md watcher has no kind, which LSP reads as all events.
        ide.request("client/registerCapability", RegistrationParams(listOf(Registration("w", "workspace/didChangeWatchedFiles", options))))
        val file = ide.file("a.txt")
        file.setBinaryContent("changed, not watched".toByteArray())
        ide.file("b.json")
        file.delete(null)
        ide.file("c.md")
        ide.request("client/unregisterCapability", UnregistrationParams(listOf(Unregistration("w", "workspace/didChangeWatchedFiles"))))
        ide.file("d.md")
        // Three events pass: a.txt created, a.txt deleted and c.md created. The content change,
        // b.json and d.md (made after unregistering) do not.
        eventually { ide.received().count { it.startsWith("didChangeWatchedFiles") } == 3 }
        val sent = ide.received().filter { it.startsWith("didChangeWatchedFiles") }
        assertEquals(listOf(ide.uri(file) + " Created", ide.uri(file) + " Deleted", ide.uri(ide.file("c.md")) + " Created").map { "didChangeWatchedFiles $it" }, sent)
    }
}
