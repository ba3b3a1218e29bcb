/*
 * Runs the host's rename against the test server's word-based answers and checks the documents'
 * text afterwards. The helper opens the file, puts the new name on standard input and waits for
 * the renamer, so each test can assert right after it returns.
 */
package dev.j_a.ide.lsp.testing

import dev.j_a.ide.lsp.features.rename.LanguageServerChoosingRenamer
import kotlinx.coroutines.runBlocking
import org.eclipse.lsp4j.*
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test

class RenameTest {
    private fun TestIde.rename(fileName: String, offset: Int, answer: String) {
        val editor = open(file(fileName))
        System.setIn(answer.byteInputStream())
        runBlocking { LanguageServerChoosingRenamer(manager).rename(editor, offset) }
    }

    @Test
    fun `rename asks the server and applies its edit to every document`() = TestIde().start().use { ide ->
        val a = ide.open(ide.file("a.txt", "let old = 1\nold + old")).document
        val b = ide.open(ide.file("b.txt", "print(old)")).document
        // Offset 5 is in the first "old". The server renames every occurrence in every open
        // document, so b.txt changes too.
        ide.rename("a.txt", 5, "fresh\n")
        assertEquals("let fresh = 1\nfresh + fresh", a.text)
        assertEquals("print(fresh)", b.text)
    }

    @Test
    fun `a declined prepareRename leaves the text as it was`() = TestIde().start().use { ide ->
        val a = ide.open(ide.file("a.txt", "declined = 1")).document
        // "declined" makes prepareRename answer null, and no didChange is recorded after it.
        ide.rename("a.txt", 2, "fresh\n")
        assertEquals("declined = 1", a.text)
        assertEquals("prepareRename", ide.received().last())
    }

    @Test
    fun `linked editing ranges rename at once, without the interactive rename`() = TestIde().start().use { ide ->
        ide.request("client/registerCapability", RegistrationParams(listOf(Registration("l", "textDocument/linkedEditingRange"))))
        val a = ide.open(ide.file("a.txt", "<tag></tag>")).document
        // Offset 2 is in "tag". With linked editing registered, both tag names change together
        // from the server's two ranges.
        ide.rename("a.txt", 2, "div\n")
        assertEquals("<div></div>", a.text)
        assertFalse("prepareRename" in ide.received())
    }

    @Test
    fun `workspace applyEdit applies a good edit and answers a bad one as not applied`() = TestIde().start().use { ide ->
        val file = ide.file("a.txt", "one two")
        val a = ide.open(file).document
        fun edit(line: Int) = ApplyWorkspaceEditParams(WorkspaceEdit(mapOf(ide.uri(file) to listOf(
            TextEdit(Range(Position(0, 0), Position(0, 3)), "1"), TextEdit(Range(Position(line, 4), Position(line, 7)), "2")
        ))))
        assertEquals(true, ide.request("workspace/applyEdit", edit(0)).asJsonObject["applied"].asBoolean)
        assertEquals("1 2", a.text)
        assertEquals(false, ide.request("workspace/applyEdit", edit(9)).asJsonObject["applied"].asBoolean)
        assertEquals("1 2", a.text)
    }
}
