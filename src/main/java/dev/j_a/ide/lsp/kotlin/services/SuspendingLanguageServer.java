/*
 * Interface giving coroutine-friendly text-document and workspace services over a language server
 * proxy of type T.
 */
package dev.j_a.ide.lsp.kotlin.services;

import org.eclipse.lsp4j.services.LanguageServer;

/** A suspending face over the lsp4j proxy of a language server. */
public interface SuspendingLanguageServer<T extends LanguageServer> {
    SuspendingTextDocumentService getTextDocumentService();

    SuspendingWorkspaceService getWorkspaceService();
}
