/*
 * Looks up a user-facing text by key and fills its placeholders with String.format.
 */
package dev.j_a.ide.lsp.api

import java.util.ResourceBundle

/** The library's user-facing texts, from messages/LanguageServerBundle.properties. */
object LanguageServerMessageBundle {
    private val bundle = ResourceBundle.getBundle("messages.LanguageServerBundle")

    /**
     * A missing key throws MissingResourceException.
     */
    fun i18n(key: String, vararg params: Any): String = bundle.getString(key).format(*params)
}
