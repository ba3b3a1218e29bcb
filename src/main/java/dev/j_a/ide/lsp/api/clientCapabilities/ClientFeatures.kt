/*
 * Names client features and, for each one, a test of whether the client's capabilities advertise
 * it. The contains operator allows writing feature in capabilities. A test that meets a null
 * section gives false instead of throwing.
 */
package dev.j_a.ide.lsp.api.clientCapabilities

import org.eclipse.lsp4j.ClientCapabilities

/** A feature that the client may advertise in its capabilities. */
class ClientFeature(private val name: String, internal val isAdvertised: (ClientCapabilities) -> Boolean) {
    override fun toString() = name
}

object ClientFeatures {
    object Workspace {
        val didChangeConfiguration = ClientFeature("workspace.didChangeConfiguration") { it.workspace?.didChangeConfiguration != null }
    }

    object TextDocument {
        val rename = ClientFeature("textDocument.rename") { it.textDocument?.rename != null }
        /**
         * Requires an explicit true; a null prepareSupport counts as not advertised.
         */
        val prepareRename = ClientFeature("textDocument.rename.prepareSupport") { it.textDocument?.rename?.prepareSupport == true }
        val linkedEditingRange = ClientFeature("textDocument.linkedEditingRange") { it.textDocument?.linkedEditingRange != null }
    }

    object Window {
        val workDoneProgressCreate = ClientFeature("window.workDoneProgress") { it.window?.workDoneProgress == true }
    }
}

/**
 * Lets callers write feature in capabilities.
 */
operator fun ClientCapabilities.contains(feature: ClientFeature) = feature.isAdvertised(this)
