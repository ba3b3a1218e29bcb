/*
 * Decides whether a server's window message is shown, and shows it. Messages of type Log are
 * suppressed by default. Every other type opens a plain message dialog titled with the server's
 * name.
 */
package dev.j_a.ide.lsp.api.descriptor.customization

import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.Messages
import org.eclipse.lsp4j.MessageParams
import org.eclipse.lsp4j.MessageType
import javax.swing.Icon

/** How the server's `window/showMessage` is shown. */
open class ClientWindowUserInterfaceSupport {
    /**
     * Suppressed means the message is not shown at all.
     */
    enum class MessageDisplayType { Suppressed, Dialog }

    /** Log messages are suppressed, the others shown. */
    open fun getMessageType(params: MessageParams): MessageDisplayType =
        if (params.type == MessageType.Log) MessageDisplayType.Suppressed else MessageDisplayType.Dialog

    open fun displayMessage(project: Project, serverName: String, params: MessageParams, displayType: MessageDisplayType, icon: Icon) {
        Messages.showMessageDialog(project, params.message, serverName, icon)
    }
}
