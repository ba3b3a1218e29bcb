// Stand-in of the IntelliJ Platform (the host): only what the library calls.
package com.intellij.icons

import java.awt.Component
import java.awt.Graphics
import javax.swing.Icon

/**
 * Paints nothing, unlike the platform's icons, which draw images.
 */
class NamedIcon(private val name: String) : Icon {
    override fun paintIcon(c: Component?, g: Graphics?, x: Int, y: Int) {}
    override fun getIconWidth() = 16
    override fun getIconHeight() = 16
    override fun toString() = name
}

object AllIcons {
    object General {
        @JvmField val Error: Icon = NamedIcon("error")
        @JvmField val Warning: Icon = NamedIcon("warning")
        @JvmField val Information: Icon = NamedIcon("information")
    }
}
