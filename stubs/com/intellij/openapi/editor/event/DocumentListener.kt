// Stand-in of the IntelliJ Platform (the host): only what the library calls.
package com.intellij.openapi.editor.event

import com.intellij.openapi.editor.Document

/**
 * Carries only the document, unlike the platform's event, which also gives the offset and the
 * changed text.
 */
class DocumentEvent(val document: Document)

interface DocumentListener {
    fun documentChanged(event: DocumentEvent)
}
