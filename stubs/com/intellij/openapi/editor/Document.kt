// Stand-in of the IntelliJ Platform (the host): only what the library calls.
package com.intellij.openapi.editor

import com.intellij.openapi.editor.event.DocumentEvent

class Document(text: String) {
    @Volatile
    var text: String = text
        private set

    @Volatile
    var modificationStamp = 0L
        private set
    val lineCount get() = text.count { it == '\n' } + 1

    fun getLineStartOffset(line: Int): Int {
        var offset = 0
        repeat(line) { offset = text.indexOf('\n', offset) + 1 }
        return offset
    }

    fun getLineNumber(offset: Int) = text.substring(0, offset).count { it == '\n' }

    fun insertString(offset: Int, s: String) = replaceString(offset, offset, s)

    /**
     * No write-action check, unlike the platform, which throws on changes made outside one.
     */
    fun replaceString(start: Int, end: Int, s: String) {
        text = text.substring(0, start) + s + text.substring(end)
        modificationStamp++
        EditorFactory.getInstance().eventMulticaster.documentChanged(DocumentEvent(this))
    }
}
