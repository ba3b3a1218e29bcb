// Stand-in of the IntelliJ Platform (the host): only what the library calls.
package com.intellij.openapi.ui

import com.intellij.openapi.project.Project
import javax.swing.Icon

/** Dialogs: shown on stdout, answered by a line on stdin. */
object Messages {
    /** Returns the number of the chosen option, -1 when none is chosen. */
    @JvmStatic
    fun showDialog(project: Project?, message: String, title: String, options: Array<String>, defaultOptionIndex: Int, icon: Icon?): Int {
        println("[dialog $icon] $title: $message")
        options.forEachIndexed { i, option -> println("  $i) $option" + if (i == defaultOptionIndex) " (default)" else "") }
        val answer = readLine()?.trim() ?: return -1
        return answer.toIntOrNull()?.takeIf { it in options.indices } ?: -1
    }

    /** Returns the line typed, or null when the input is closed or the line is empty. */
    @JvmStatic
    fun showInputDialog(project: Project?, message: String, title: String, icon: Icon?, initialValue: String?): String? {
        println("[input] $title: $message [$initialValue]")
        return readLine()?.trim()?.ifEmpty { null }
    }

    @JvmStatic
    fun showMessageDialog(project: Project?, message: String, title: String, icon: Icon?) = println("[message $icon] $title: $message")

    @JvmStatic
    fun showErrorDialog(project: Project?, message: String, title: String) = println("[error] $title: $message")
}
