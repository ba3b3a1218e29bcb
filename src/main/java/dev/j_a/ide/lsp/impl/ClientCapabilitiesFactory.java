/*
 * Builds the capability description that this client sends to a language server during
 * initialization, using the LSP4J model types. create() combines three helpers, one each for
 * workspace, text-document and window features, then adds general settings such as position
 * encodings, regular-expression support and Markdown support. Most string values come from
 * decode(), which reads a table that the static initializer fills when the class loads, so the
 * table is ready before any factory method runs. decode() fills a 60-slot cache on first use, and
 * each call to create() builds fresh capability objects.
 */
package dev.j_a.ide.lsp.impl;

import dev.j_a.ide.lsp.api.semanticTokens.SemanticTokenModifiers;
import dev.j_a.ide.lsp.api.semanticTokens.SemanticTokenTypes;

import kotlin.collections.CollectionsKt;

import org.eclipse.lsp4j.CallHierarchyCapabilities;
import org.eclipse.lsp4j.ClientCapabilities;
import org.eclipse.lsp4j.CodeActionCapabilities;
import org.eclipse.lsp4j.CodeActionKindCapabilities;
import org.eclipse.lsp4j.CodeActionLiteralSupportCapabilities;
import org.eclipse.lsp4j.CodeActionResolveSupportCapabilities;
import org.eclipse.lsp4j.CodeLensCapabilities;
import org.eclipse.lsp4j.CodeLensWorkspaceCapabilities;
import org.eclipse.lsp4j.ColorProviderCapabilities;
import org.eclipse.lsp4j.CompletionCapabilities;
import org.eclipse.lsp4j.CompletionItemCapabilities;
import org.eclipse.lsp4j.CompletionItemKindCapabilities;
import org.eclipse.lsp4j.CompletionItemResolveSupportCapabilities;
import org.eclipse.lsp4j.CompletionItemTag;
import org.eclipse.lsp4j.CompletionItemTagSupportCapabilities;
import org.eclipse.lsp4j.CompletionListCapabilities;
import org.eclipse.lsp4j.DeclarationCapabilities;
import org.eclipse.lsp4j.DefinitionCapabilities;
import org.eclipse.lsp4j.DiagnosticWorkspaceCapabilities;
import org.eclipse.lsp4j.DiagnosticsTagSupport;
import org.eclipse.lsp4j.DidChangeConfigurationCapabilities;
import org.eclipse.lsp4j.DidChangeWatchedFilesCapabilities;
import org.eclipse.lsp4j.DocumentHighlightCapabilities;
import org.eclipse.lsp4j.DocumentLinkCapabilities;
import org.eclipse.lsp4j.DocumentSymbolCapabilities;
import org.eclipse.lsp4j.ExecuteCommandCapabilities;
import org.eclipse.lsp4j.FileOperationsWorkspaceCapabilities;
import org.eclipse.lsp4j.FoldingRangeCapabilities;
import org.eclipse.lsp4j.FoldingRangeKindSupportCapabilities;
import org.eclipse.lsp4j.FoldingRangeSupportCapabilities;
import org.eclipse.lsp4j.FormattingCapabilities;
import org.eclipse.lsp4j.GeneralClientCapabilities;
import org.eclipse.lsp4j.HoverCapabilities;
import org.eclipse.lsp4j.ImplementationCapabilities;
import org.eclipse.lsp4j.InlayHintCapabilities;
import org.eclipse.lsp4j.InlayHintResolveSupportCapabilities;
import org.eclipse.lsp4j.InlayHintWorkspaceCapabilities;
import org.eclipse.lsp4j.LinkedEditingRangeCapabilities;
import org.eclipse.lsp4j.MarkdownCapabilities;
import org.eclipse.lsp4j.OnTypeFormattingCapabilities;
import org.eclipse.lsp4j.PrepareSupportDefaultBehavior;
import org.eclipse.lsp4j.PublishDiagnosticsCapabilities;
import org.eclipse.lsp4j.RangeFormattingCapabilities;
import org.eclipse.lsp4j.ReferencesCapabilities;
import org.eclipse.lsp4j.RegularExpressionsCapabilities;
import org.eclipse.lsp4j.RenameCapabilities;
import org.eclipse.lsp4j.SelectionRangeCapabilities;
import org.eclipse.lsp4j.SemanticTokensCapabilities;
import org.eclipse.lsp4j.SemanticTokensClientCapabilitiesRequests;
import org.eclipse.lsp4j.SemanticTokensClientCapabilitiesRequestsFull;
import org.eclipse.lsp4j.ShowDocumentCapabilities;
import org.eclipse.lsp4j.SignatureHelpCapabilities;
import org.eclipse.lsp4j.SignatureInformationCapabilities;
import org.eclipse.lsp4j.StaleRequestCapabilities;
import org.eclipse.lsp4j.SymbolCapabilities;
import org.eclipse.lsp4j.SymbolKindCapabilities;
import org.eclipse.lsp4j.SymbolTagSupportCapabilities;
import org.eclipse.lsp4j.SynchronizationCapabilities;
import org.eclipse.lsp4j.TextDocumentClientCapabilities;
import org.eclipse.lsp4j.TypeDefinitionCapabilities;
import org.eclipse.lsp4j.TypeHierarchyCapabilities;
import org.eclipse.lsp4j.WindowClientCapabilities;
import org.eclipse.lsp4j.WindowShowMessageRequestActionItemCapabilities;
import org.eclipse.lsp4j.WindowShowMessageRequestCapabilities;
import org.eclipse.lsp4j.WorkspaceClientCapabilities;
import org.eclipse.lsp4j.WorkspaceEditCapabilities;
import org.eclipse.lsp4j.WorkspaceSymbolResolveSupportCapabilities;
import org.eclipse.lsp4j.jsonrpc.messages.Either;

/**
 * Creates the ClientCapabilities we tell the server to use for this client.
 */
public final class ClientCapabilitiesFactory {

    /**
     * Entry point that returns a new ClientCapabilities on each call. The general block is
     * attached after construction because the four-argument constructor takes only the workspace,
     * text-document, window and experimental parts.
     */
    public static final ClientCapabilities create() {
        // The fourth argument is the experimental section, left null so no experimental
        // capabilities are declared.
        ClientCapabilities capabilities = new ClientCapabilities(
                workspaceCapabilities(),
                textDocumentCapabilities(),
                windowCapabilities(),
                null);

        GeneralClientCapabilities general = new GeneralClientCapabilities();
        // Three position encodings are offered. The server picks one, and both sides must then
        // count character offsets the same way.
        general.setPositionEncodings(CollectionsKt.listOf(
                decode(15501, -22149),
                decode(15495, -1113),
                decode(15541, -24968)));
        // Engine name and version are decoded at call time; a second decode of the same id is
        // served from the cache.
        general.setRegularExpressions(new RegularExpressionsCapabilities(decode(15546, -19477), decode(15529, -14582)));
        // Stale-request cancellation is supported, and the empty list means no request method is
        // retried when the server reports that content was modified.
        general.setStaleRequestSupport(new StaleRequestCapabilities(true, CollectionsKt.emptyList()));

        // Parser name and version for Markdown, also taken from decode().
        MarkdownCapabilities markdown = new MarkdownCapabilities(decode(15523, -27545), decode(15530, -17894));
        // HTML tags the client allows inside Markdown content, passed to the server as one list in
        // the order shown.
        markdown.setAllowedTags(CollectionsKt.listOf(
                decode(15524, -5517),
                decode(15525, 4063),
                decode(15551, -14405),
                decode(15536, 26320),
                decode(15505, -5026),
                decode(15497, -29740),
                decode(15506, -23512),
                decode(15534, -20140),
                decode(15514, 17649),
                decode(15519, -24027),
                decode(15550, -7848),
                decode(15493, 8251),
                decode(15527, 6658),
                decode(15492, 13193),
                decode(15496, 22673),
                "",
                decode(15491, -4941),
                decode(15503, -4536),
                decode(15545, -16845),
                decode(15532, 18319),
                "",
                decode(15504, -30295),
                decode(15507, 21356),
                decode(15512, -2091),
                decode(15516, -11019)));
        general.setMarkdown(markdown);
        // The general block is set last, after its Markdown part is filled, so the returned object
        // is complete.
        capabilities.setGeneral(general);
        return capabilities;
    }

    /**
     * Workspace-level features. The refresh flags let the server ask the client to re-request code
     * lenses, diagnostics and inlay hints after the server's state changes.
     */
    private static final WorkspaceClientCapabilities workspaceCapabilities() {
        WorkspaceClientCapabilities capabilities = new WorkspaceClientCapabilities();
        // Lets the server send workspace/applyEdit requests that the client carries out.
        capabilities.setApplyEdit(true);

        CodeLensWorkspaceCapabilities codeLens = new CodeLensWorkspaceCapabilities();
        codeLens.setRefreshSupport(true);
        capabilities.setCodeLens(codeLens);

        // Lets the server pull settings through workspace/configuration requests.
        capabilities.setConfiguration(true);

        DidChangeConfigurationCapabilities didChangeConfiguration = new DidChangeConfigurationCapabilities();
        didChangeConfiguration.setDynamicRegistration(true);
        capabilities.setDidChangeConfiguration(didChangeConfiguration);

        DiagnosticWorkspaceCapabilities diagnostics = new DiagnosticWorkspaceCapabilities();
        diagnostics.setRefreshSupport(true);
        capabilities.setDiagnostics(diagnostics);

        DidChangeWatchedFilesCapabilities didChangeWatchedFiles = new DidChangeWatchedFilesCapabilities();
        didChangeWatchedFiles.setDynamicRegistration(true);
        // Relative patterns let file watchers be registered against a base folder instead of only
        // as absolute globs.
        didChangeWatchedFiles.setRelativePatternSupport(true);
        capabilities.setDidChangeWatchedFiles(didChangeWatchedFiles);

        ExecuteCommandCapabilities executeCommand = new ExecuteCommandCapabilities();
        executeCommand.setDynamicRegistration(true);
        capabilities.setExecuteCommand(executeCommand);

        // All six file-operation messages are declared: the will and did forms of create, delete
        // and rename. The server may register for any of them.
        FileOperationsWorkspaceCapabilities fileOperations = new FileOperationsWorkspaceCapabilities();
        fileOperations.setDynamicRegistration(true);
        fileOperations.setWillCreate(true);
        fileOperations.setWillDelete(true);
        fileOperations.setWillRename(true);
        fileOperations.setDidCreate(true);
        fileOperations.setDidDelete(true);
        fileOperations.setDidRename(true);
        capabilities.setFileOperations(fileOperations);

        InlayHintWorkspaceCapabilities inlayHint = new InlayHintWorkspaceCapabilities();
        inlayHint.setRefreshSupport(true);
        capabilities.setInlayHint(inlayHint);

        SymbolCapabilities symbol = new SymbolCapabilities();
        symbol.setDynamicRegistration(true);
        // Symbol kinds and tags come from the same shared value sets used for document symbols
        // further down, so both features declare identical sets.
        symbol.setSymbolKind(new SymbolKindCapabilities(CapabilityValueSets.symbolKinds));
        // One symbol property may be left out of the first reply and filled in later through a
        // resolve request.
        symbol.setResolveSupport(new WorkspaceSymbolResolveSupportCapabilities(CollectionsKt.listOf(decode(15500, 25430))));
        symbol.setTagSupport(new SymbolTagSupportCapabilities(CapabilityValueSets.symbolTags));
        capabilities.setSymbol(symbol);

        WorkspaceEditCapabilities workspaceEdit = new WorkspaceEditCapabilities();
        // documentChanges allows versioned text-document edits inside workspace edits;
        // normalizesLineEndings tells the server that the client adjusts line endings in inserted
        // text.
        workspaceEdit.setDocumentChanges(true);
        workspaceEdit.setNormalizesLineEndings(true);
        // Three resource operation kinds are accepted inside workspace edits, and the
        // failure-handling mode is set on the next line.
        workspaceEdit.setResourceOperations(CollectionsKt.listOf(decode(15515, 3214), decode(15494, -17497), decode(15548, 1987)));
        workspaceEdit.setFailureHandling(decode(15518, 15569));
        workspaceEdit.setChangeAnnotationSupport(null);
        capabilities.setWorkspaceEdit(workspaceEdit);

        capabilities.setWorkspaceFolders(true);
        return capabilities;
    }

    /**
     * Per-document features. Nearly every feature enables dynamic registration, so the server may
     * register or unregister it after initialization rather than only in its initial reply.
     */
    private static final TextDocumentClientCapabilities textDocumentCapabilities() {
        TextDocumentClientCapabilities capabilities = new TextDocumentClientCapabilities();

        // Code actions may be resolved lazily, may carry data between the request and the resolve
        // step, may be marked preferred or disabled, and may use change annotations.
        CodeActionCapabilities codeAction = new CodeActionCapabilities();
        codeAction.setDynamicRegistration(true);
        // One code action property may be left out and resolved later.
        codeAction.setResolveSupport(new CodeActionResolveSupportCapabilities(CollectionsKt.listOf(decode(15490, 8324))));
        codeAction.setDataSupport(true);
        codeAction.setIsPreferredSupport(true);
        codeAction.setDisabledSupport(true);
        codeAction.setHonorsChangeAnnotations(true);
        // Literal support lets the server return CodeAction objects instead of bare commands. The
        // kind value set below lists the kinds the client understands.
        CodeActionLiteralSupportCapabilities codeActionLiteralSupport = new CodeActionLiteralSupportCapabilities();
        CodeActionKindCapabilities codeActionKind = new CodeActionKindCapabilities();
        codeActionKind.setValueSet(CollectionsKt.listOf("",
                decode(15542, -8235),
                decode(15528, -11353),
                decode(15544, -29833),
                decode(15498, -25566),
                decode(15489, -14328),
                decode(15521, -16781),
                decode(15537, 23324),
                decode(15543, 10785)));
        codeActionLiteralSupport.setCodeActionKind(codeActionKind);
        codeAction.setCodeActionLiteralSupport(codeActionLiteralSupport);
        capabilities.setCodeAction(codeAction);

        CodeLensCapabilities codeLens = new CodeLensCapabilities();
        codeLens.setDynamicRegistration(true);
        capabilities.setCodeLens(codeLens);

        CompletionCapabilities completion = new CompletionCapabilities();
        completion.setDynamicRegistration(true);
        // completionItem is created here but attached to completion only near the end of this
        // block; every setter called on it before that line reaches the same object.
        CompletionItemCapabilities completionItem = new CompletionItemCapabilities();
        // Item defaults that the server may send once on the list instead of repeating them on
        // each item.
        completion.setCompletionList(new CompletionListCapabilities(CollectionsKt.listOf(decode(15499, 6837), decode(15535, -10784))));
        // Commit characters and preselection are declared unsupported, so a server should not rely
        // on them.
        completionItem.setCommitCharactersSupport(false);
        completion.setCompletionItemKind(new CompletionItemKindCapabilities(CapabilityValueSets.completionItemKinds));
        completion.setContextSupport(true);
        completionItem.setDeprecatedSupport(true);
        // Documentation formats for completion items, in the order given. Hover and signature help
        // further down use a different pair of ids.
        completionItem.setDocumentationFormat(CollectionsKt.listOf(decode(15547, 29352), decode(15531, -9887)));
        completionItem.setInsertReplaceSupport(true);
        completionItem.setLabelDetailsSupport(true);
        completionItem.setPreselectSupport(false);
        completionItem.setResolveSupport(new CompletionItemResolveSupportCapabilities(CollectionsKt.listOf(decode(15526, -25503))));
        completionItem.setSnippetSupport(true);
        // Only the Deprecated tag is declared, in addition to the older deprecated flag set above.
        completionItem.setTagSupport(new CompletionItemTagSupportCapabilities(CollectionsKt.listOf(CompletionItemTag.Deprecated)));
        completion.setCompletionItem(completionItem);
        capabilities.setCompletion(completion);

        ColorProviderCapabilities colorProvider = new ColorProviderCapabilities();
        colorProvider.setDynamicRegistration(true);
        capabilities.setColorProvider(colorProvider);

        DefinitionCapabilities definition = new DefinitionCapabilities();
        definition.setDynamicRegistration(true);
        definition.setLinkSupport(true);
        capabilities.setDefinition(definition);

        DeclarationCapabilities declaration = new DeclarationCapabilities();
        declaration.setDynamicRegistration(true);
        declaration.setLinkSupport(true);
        capabilities.setDeclaration(declaration);

        DocumentHighlightCapabilities documentHighlight = new DocumentHighlightCapabilities();
        documentHighlight.setDynamicRegistration(true);
        capabilities.setDocumentHighlight(documentHighlight);

        DocumentLinkCapabilities documentLink = new DocumentLinkCapabilities();
        documentLink.setDynamicRegistration(true);
        documentLink.setTooltipSupport(true);
        capabilities.setDocumentLink(documentLink);

        DocumentSymbolCapabilities documentSymbol = new DocumentSymbolCapabilities();
        documentSymbol.setDynamicRegistration(true);
        documentSymbol.setHierarchicalDocumentSymbolSupport(true);
        documentSymbol.setSymbolKind(new SymbolKindCapabilities(CapabilityValueSets.symbolKinds));
        documentSymbol.setLabelSupport(true);
        documentSymbol.setTagSupport(new SymbolTagSupportCapabilities(CapabilityValueSets.symbolTags));
        capabilities.setDocumentSymbol(documentSymbol);

        FoldingRangeCapabilities foldingRange = new FoldingRangeCapabilities();
        foldingRange.setDynamicRegistration(true);
        // With lineFoldingOnly set to false, the server may send ranges that start and end at
        // character offsets, not only on whole lines.
        foldingRange.setLineFoldingOnly(false);
        FoldingRangeKindSupportCapabilities foldingRangeKind = new FoldingRangeKindSupportCapabilities();
        // Three folding range kinds. collapsedText, set below, lets the server supply the text
        // shown in place of a folded range.
        foldingRangeKind.setValueSet(CollectionsKt.listOf(decode(15522, 29776), decode(15513, 28855), decode(15502, 5375)));
        foldingRange.setFoldingRangeKind(foldingRangeKind);
        FoldingRangeSupportCapabilities foldingRangeSupport = new FoldingRangeSupportCapabilities();
        foldingRangeSupport.setCollapsedText(true);
        foldingRange.setFoldingRange(foldingRangeSupport);
        capabilities.setFoldingRange(foldingRange);

        FormattingCapabilities formatting = new FormattingCapabilities();
        formatting.setDynamicRegistration(true);
        capabilities.setFormatting(formatting);

        ImplementationCapabilities implementation = new ImplementationCapabilities();
        implementation.setDynamicRegistration(true);
        implementation.setLinkSupport(true);
        capabilities.setImplementation(implementation);

        LinkedEditingRangeCapabilities linkedEditingRange = new LinkedEditingRangeCapabilities();
        linkedEditingRange.setDynamicRegistration(true);
        capabilities.setLinkedEditingRange(linkedEditingRange);

        RangeFormattingCapabilities rangeFormatting = new RangeFormattingCapabilities();
        rangeFormatting.setDynamicRegistration(true);
        capabilities.setRangeFormatting(rangeFormatting);

        OnTypeFormattingCapabilities onTypeFormatting = new OnTypeFormattingCapabilities();
        onTypeFormatting.setDynamicRegistration(true);
        capabilities.setOnTypeFormatting(onTypeFormatting);

        HoverCapabilities hover = new HoverCapabilities();
        hover.setDynamicRegistration(true);
        // Hover and signature documentation use the same two ids, so the second use returns the
        // cached interned strings produced by the first.
        hover.setContentFormat(CollectionsKt.listOf(decode(15539, -24534), decode(15540, -13645)));
        capabilities.setHover(hover);

        InlayHintCapabilities inlayHint = new InlayHintCapabilities();
        inlayHint.setDynamicRegistration(true);
        // Five inlay hint properties that the server may omit at first and fill in on resolve.
        inlayHint.setResolveSupport(new InlayHintResolveSupportCapabilities(CollectionsKt.listOf(
                decode(15488, 2026),
                decode(15533, 24266),
                decode(15520, 2267),
                decode(15538, 9113),
                decode(15549, -22893))));
        capabilities.setInlayHint(inlayHint);

        SelectionRangeCapabilities selectionRange = new SelectionRangeCapabilities();
        selectionRange.setDynamicRegistration(true);
        capabilities.setSelectionRange(selectionRange);

        ReferencesCapabilities references = new ReferencesCapabilities();
        references.setDynamicRegistration(true);
        capabilities.setReferences(references);

        SignatureHelpCapabilities signatureHelp = new SignatureHelpCapabilities();
        signatureHelp.setDynamicRegistration(true);
        signatureHelp.setContextSupport(true);
        SignatureInformationCapabilities signatureInformation = new SignatureInformationCapabilities();
        signatureInformation.setActiveParameterSupport(true);
        // Same ids as the hover formats above, so these values come straight from the cache.
        signatureInformation.setDocumentationFormat(CollectionsKt.listOf(decode(15539, -24534), decode(15540, -13645)));
        signatureHelp.setSignatureInformation(signatureInformation);
        capabilities.setSignatureHelp(signatureHelp);

        // willSave and didSave notifications are declared; willSaveWaitUntil is not set here.
        SynchronizationCapabilities synchronization = new SynchronizationCapabilities();
        synchronization.setDynamicRegistration(true);
        synchronization.setWillSave(true);
        synchronization.setDidSave(true);
        capabilities.setSynchronization(synchronization);

        TypeDefinitionCapabilities typeDefinition = new TypeDefinitionCapabilities();
        typeDefinition.setDynamicRegistration(true);
        typeDefinition.setLinkSupport(true);
        capabilities.setTypeDefinition(typeDefinition);

        // Passed to setDiagnostic, so it must be assignable to LSP4J's diagnostic capability type.
        // It declares pull-diagnostic support, including reports for related documents.
        ExtendedDiagnosticCapabilities diagnostic = new ExtendedDiagnosticCapabilities();
        diagnostic.setDynamicRegistration(true);
        diagnostic.setRelatedDocumentSupport(true);
        diagnostic.setRelatedInformation(true);
        diagnostic.setCodeDescriptionSupport(true);
        diagnostic.setDataSupport(true);
        // The right side of the Either carries the tag value set, while the left side would be a
        // plain boolean. The tags come from the shared set also used for published diagnostics.
        diagnostic.setTagSupport(Either.forRight(new DiagnosticsTagSupport(CapabilityValueSets.diagnosticTags)));
        capabilities.setDiagnostic(diagnostic);

        PublishDiagnosticsCapabilities publishDiagnostics = new PublishDiagnosticsCapabilities();
        publishDiagnostics.setCodeDescriptionSupport(true);
        publishDiagnostics.setDataSupport(true);
        publishDiagnostics.setRelatedInformation(true);
        publishDiagnostics.setTagSupport(Either.forRight(new DiagnosticsTagSupport(CapabilityValueSets.diagnosticTags)));
        // Tells the server it may attach the document version to the diagnostics it publishes.
        publishDiagnostics.setVersionSupport(true);
        capabilities.setPublishDiagnostics(publishDiagnostics);

        TypeHierarchyCapabilities typeHierarchy = new TypeHierarchyCapabilities();
        typeHierarchy.setDynamicRegistration(true);
        capabilities.setTypeHierarchy(typeHierarchy);

        CallHierarchyCapabilities callHierarchy = new CallHierarchyCapabilities();
        callHierarchy.setDynamicRegistration(true);
        capabilities.setCallHierarchy(callHierarchy);

        RenameCapabilities rename = new RenameCapabilities();
        rename.setDynamicRegistration(true);
        rename.setPrepareSupport(true);
        // With prepare support the client sends prepareRename first. Identifier means that when
        // the server answers with the default-behavior result, the client selects the identifier
        // under the cursor.
        rename.setPrepareSupportDefaultBehavior(PrepareSupportDefaultBehavior.Identifier);
        rename.setHonorsChangeAnnotations(true);
        capabilities.setRename(rename);

        LinkedEditingRangeCapabilities linkedEditingRangeAgain = new LinkedEditingRangeCapabilities();
        linkedEditingRangeAgain.setDynamicRegistration(true);
        capabilities.setLinkedEditingRange(linkedEditingRangeAgain);

        // Semantic tokens are requested for the full document with delta updates, and range
        // requests are turned off.
        SemanticTokensCapabilities semanticTokens = new SemanticTokensCapabilities();
        semanticTokens.setDynamicRegistration(true);
        SemanticTokensClientCapabilitiesRequests requests = new SemanticTokensClientCapabilitiesRequests();
        SemanticTokensClientCapabilitiesRequestsFull full = new SemanticTokensClientCapabilitiesRequestsFull();
        full.setDelta(true);
        // The right side of the Either carries the full-request options object with delta enabled.
        requests.setFull(Either.forRight(full));
        // The left side set to false turns range requests off.
        requests.setRange(Either.forLeft(false));
        semanticTokens.setRequests(requests);
        // Token types and modifiers are read from those classes on each create() call, so the
        // lists reflect whatever they return at that moment.
        semanticTokens.setTokenTypes(SemanticTokenTypes.registeredNames());
        semanticTokens.setTokenModifiers(SemanticTokenModifiers.registeredNames());
        semanticTokens.setFormats(CollectionsKt.listOf(decode(15517, -28944)));
        semanticTokens.setOverlappingTokenSupport(true);
        semanticTokens.setMultilineTokenSupport(true);
        semanticTokens.setServerCancelSupport(true);
        // The client uses semantic tokens together with its own syntax highlighting instead of
        // replacing it.
        semanticTokens.setAugmentsSyntaxTokens(true);
        capabilities.setSemanticTokens(semanticTokens);

        return capabilities;
    }

    /**
     * Window features: progress reporting, showDocument requests, and message requests whose
     * action items may carry extra properties.
     */
    private static final WindowClientCapabilities windowCapabilities() {
        WindowClientCapabilities capabilities = new WindowClientCapabilities();
        capabilities.setWorkDoneProgress(true);

        ShowDocumentCapabilities showDocument = new ShowDocumentCapabilities();
        showDocument.setSupport(true);
        capabilities.setShowDocument(showDocument);

        WindowShowMessageRequestCapabilities showMessage = new WindowShowMessageRequestCapabilities();
        WindowShowMessageRequestActionItemCapabilities messageActionItem = new WindowShowMessageRequestActionItemCapabilities();
        // Extra properties on an action item are kept and sent back to the server when the user
        // picks that item.
        messageActionItem.setAdditionalPropertiesSupport(true);
        showMessage.setMessageActionItem(messageActionItem);
        capabilities.setShowMessage(showMessage);
        return capabilities;
    }

/**
 * Encoded entries, one per decode slot. Only the static initializer writes them, once.
 */
private static final String[] encodedStrings;

/**
 * Decoded results with the same 60 slots as encodedStrings. A slot stays null until decode() first
 * asks for it.
 */
private static final String[] decodedCache;

// key offset for each possible value of the first encoded character
private static final int[] KEY_OFFSETS = {
	78, 216, 243, 3, 6, 59, 140, 97, 0, 99,
	208, 83, 20, 27, 79, 90, 110, 202, 173, 81,
	155, 73, 61, 250, 101, 146, 134, 153, 124, 131,
	251, 12, 86, 39, 14, 200, 184, 223, 187, 176,
	85, 133, 172, 136, 7, 233, 164, 232, 16, 180,
	46, 225, 98, 21, 192, 51, 239, 169, 203, 45,
	144, 137, 70, 129, 22, 84, 107, 68, 47, 209,
	104, 53, 191, 218, 174, 100, 121, 29, 4, 167,
	96, 204, 50, 214, 246, 242, 148, 125, 222, 166,
	162, 64, 206, 186, 224, 117, 127, 43, 254, 231,
	143, 219, 255, 92, 105, 139, 65, 185, 151, 113,
	75, 40, 32, 229, 82, 198, 49, 80, 182, 156,
	152, 108, 220, 145, 115, 201, 190, 112, 109, 94,
	114, 135, 179, 217, 226, 77, 116, 106, 1, 37,
	244, 19, 93, 236, 24, 159, 171, 163, 102, 72,
	23, 253, 25, 56, 241, 196, 181, 141, 221, 42,
	9, 74, 138, 103, 26, 58, 168, 130, 247, 11,
	205, 88, 48, 87, 31, 34, 240, 38, 66, 35,
	33, 15, 193, 111, 150, 188, 119, 194, 149, 175,
	128, 18, 118, 199, 211, 52, 249, 63, 95, 234,
	71, 213, 227, 2, 170, 230, 67, 160, 132, 142,
	212, 147, 177, 161, 178, 54, 62, 28, 195, 158,
	120, 165, 41, 36, 30, 197, 215, 69, 238, 122,
	55, 44, 17, 210, 89, 245, 207, 8, 157, 10,
	126, 237, 183, 60, 154, 248, 91, 76, 189, 123,
	5, 228, 252, 57, 235, 13
};

static {
	// The chunks must fill no more than 60 slots. One extra chunk would throw
	// ArrayIndexOutOfBoundsException during class loading, and the class would fail to initialize.
	String[] tbl = new String[60];
	int tblIdx = 0;
	// First encoded string. Its first chunk has a fixed length of 8, and every later chunk is
	// preceded by one char that gives that chunk's length.
	String str = "\204\353\343R \324\2773\006\307\276\016Y\022\212\006\134\316\247\204\032\022\011~\366\371\321\211\255,\026R\002\303\013\011\354\2456\216a\350s\2403\003\205\312\272\0043\027\323I\0150F\254gB\254\0060?\301\226%\377\006j\221\014E\254V\007\351-v\315\376\260\271\012\210\345~\324\365\223\252\221\251=\002\222'\005\363:\317\341'\015\034f!\274\323\216\017MI\016\212\301\334\001t\020\020?q\310r\207\365Yx[\033C\301(FV\001Z\012\212h\330\3409\261\267q\3207\010\242T\317+4\253\302\270\006\362c\363G~\343\015\303\375\322\020\215B\350\355\025{\204T\036\003\277\030\305\002\177\372\001V\026\310;X\020&\374>\0304\317\134\211\0103\001p\255\231\217\230\334}\016A\352\202\362\207\036\246f<\006{q]\337\010F\234S2\247\210\260\334\011\005\032\226Ld\036\221`\345\006\020\003\2260\336\033\010Tf\225\363\010\260\265\345\015Zc\012\033l\235w=\006\134B\005\352";
	// The length is taken once so the loop can tell when the last chunk has been read.
	int strLength = "\204\353\343R \324\2773\006\307\276\016Y\022\212\006\134\316\247\204\032\022\011~\366\371\321\211\255,\026R\002\303\013\011\354\2456\216a\350s\2403\003\205\312\272\0043\027\323I\0150F\254gB\254\0060?\301\226%\377\006j\221\014E\254V\007\351-v\315\376\260\271\012\210\345~\324\365\223\252\221\251=\002\222'\005\363:\317\341'\015\034f!\274\323\216\017MI\016\212\301\334\001t\020\020?q\310r\207\365Yx[\033C\301(FV\001Z\012\212h\330\3409\261\267q\3207\010\242T\317+4\253\302\270\006\362c\363G~\343\015\303\375\322\020\215B\350\355\025{\204T\036\003\277\030\305\002\177\372\001V\026\310;X\020&\374>\0304\317\134\211\0103\001p\255\231\217\230\334}\016A\352\202\362\207\036\246f<\006{q]\337\010F\234S2\247\210\260\334\011\005\032\226Ld\036\221`\345\006\020\003\2260\336\033\010Tf\225\363\010\260\265\345\015Zc\012\033l\235w=\006\134B\005\352".length();
	int chunkSize = 8;
	// Starts at -1 because the substring call pre-increments it, so the first chunk begins at 0.
	int offset = -1;
	int key = 56;
	boolean lastPart = false;
	while (true) {
		// The pre-increment skips the length char. For example, the first chunk is 0..8; offset
		// then becomes 8, the char at 8 gives the next length n, and the next chunk is 9..9+n.
		char[] chars = str.substring(++offset, offset + chunkSize).toCharArray();
		int i = 0;
		do {
			int mask;
			// The mask cycles through seven values by position within the chunk and restarts with
			// each chunk because i is reset to 0. Since this is a do-while loop, a zero-length
			// chunk would still touch chars[0] and throw.
			switch (i % 7) {
				case 0:
					mask = 81;
					break;
				case 1:
					mask = 125;
					break;
				case 2:
					mask = 60;
					break;
				case 3:
					mask = 23;
					break;
				case 4:
					mask = 45;
					break;
				case 5:
					mask = 122;
					break;
				default:
					mask = 65;
					break;
			}
			// Each char is XORed with the current string's key combined with the position mask.
			// The key is 56 for the first string and 90 for the second.
			chars[i] = (char) (chars[i] ^ (key ^ mask));
			i++;
		} while (i < chars.length);
		// Interned so that equal entries share one instance.
		tbl[tblIdx++] = new String(chars).intern();
		// Moves past the chunk. If text remains, the char at the new offset is the next chunk's
		// length.
		if ((offset += chunkSize) < strLength) {
			chunkSize = str.charAt(offset);
			continue;
		}
		// The second string is exhausted as well, so the table is complete.
		if (lastPart) {
			break;
		}
		// the table continues in a second string with its own key
		lastPart = true;
		// Switching strings resets the offset, the starting chunk length and the key. The loop
		// then continues with the same per-chunk logic.
		str = "\343\022\002\004z\0178\371Z>9w\262i\276\177\373|<\365\251\011s\301\311\015\224\263\021S\240\016\326\366_\224+?\005\302H\216*8\3464\006*\321\377D\337\277\006\244\260\310\037F@\012\352b\033g1\033\240\134\377k\007zj\335\012\366@\241\020N\265\224\267\340F\211O\331\240\034\344\261\231qV\004k\342\312i\002\227b\004\006P\254D\002K@\006\346\361\211?DF\005b#\366\032\367\002\023\207\007\013hR\013\375\036\005\006\026\222\252n\274\241\006\314w\364\032\230\342\002\334\210\010\2576\242\307zU6\204\025\023\225\347\246\177\311\320\354\353\276k>\332\360*c$P\025`\230\002E\325\002\227\305\001\011\002.\213\002Y5";
		strLength = "\343\022\002\004z\0178\371Z>9w\262i\276\177\373|<\365\251\011s\301\311\015\224\263\021S\240\016\326\366_\224+?\005\302H\216*8\3464\006*\321\377D\337\277\006\244\260\310\037F@\012\352b\033g1\033\240\134\377k\007zj\335\012\366@\241\020N\265\224\267\340F\211O\331\240\034\344\261\231qV\004k\342\312i\002\227b\004\006P\254D\002K@\006\346\361\211?DF\005b#\366\032\367\002\023\207\007\013hR\013\375\036\005\006\026\222\252n\274\241\006\314w\364\032\230\342\002\334\210\010\2576\242\307zU6\204\025\023\225\347\246\177\311\320\354\353\276k>\332\360*c$P\025`\230\002E\325\002\227\305\001\011\002.\213\002Y5".length();
		// The second string's first chunk has a fixed length of 2.
		chunkSize = 2;
		offset = -1;
		key = 90;
	}
	// The table is published only after both strings are processed.
	encodedStrings = tbl;
	decodedCache = new String[60];
}

/**
 * Turns an id and a 16-bit key into a string. The id selects the table slot, and the low and high
 * bytes of the key seed two rolling keys, one for even and one for odd positions. The result is
 * cached, so later calls with the same id return the first result without looking at the key.
 */
private static String decode(int id, int key) {
	// XOR with 0x3CA8 maps an id to a slot. For example, 15488 is 0x3C80, and 0x3C80 ^ 0x3CA8 =
	// 0x28, which is slot 40. The result must be below 60, or the array access throws.
	int cacheIdx = (id ^ 0x3CA8) & 0xFFFF;
	String result = decodedCache[cacheIdx];
	if (result != null)
		return result;
	// Works on a copy from toCharArray, so the stored entry itself never changes.
	char[] chars = encodedStrings[cacheIdx].toCharArray();
	// The first encoded char, read before it is changed, picks one of 256 offsets; masking with
	// 0xFF keeps the index in range.
	int keyStart = KEY_OFFSETS[chars[0] & 0xFF];
	// Low byte of the key minus the offset, wrapped into 0..255. For example, key -22149 is 0xA97B
	// as 16 bits, so the low byte is 0x7B (123); with an offset of 200, 123 - 200 = -77, which
	// wraps to 179.
	int k1 = (key & 0xFF) - keyStart;
	if (k1 < 0) k1 += 0x100;
	// High byte of the key, taken after masking to 16 bits so that negative keys give a byte in
	// range. For -22149 it is 0xA9 (169), which is then reduced by the same offset and wrapped.
	int k2 = ((key & 0xFFFF) >>> 8) - keyStart;
	if (k2 < 0) k2 += 0x100;
	// Even positions use k1 and odd positions use k2, so each char depends on every earlier char
	// of the same parity. An entry can only be decoded from its start, never from the middle.
	for (var i = 0; i < chars.length; i++) {
		if (i % 2 == 0) {
			chars[i] ^= k1;
			// Rotates right by 3 within 8 bits, then mixes in the char just decoded; & 0xFF drops
			// any bits above the byte. For example, k1 = 1 gives 0 | 32 = 32 before the XOR.
			k1 = ((k1 >>> 3) | (k1 << 5)) ^ chars[i];
			k1 &= 0xFF;
		} else {
			chars[i] ^= k2;
			k2 = ((k2 >>> 3) | (k2 << 5)) ^ chars[i];
			k2 &= 0xFF;
		}
	}
	// Stored before returning so later calls for this id skip decoding. The interned string is
	// shared with any equal string.
	return decodedCache[cacheIdx] = new String(chars).intern();
}

}
