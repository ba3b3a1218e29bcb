// Stand-in of the IntelliJ Platform (the host): only what the library calls.
package com.intellij.openapi.command

import com.intellij.openapi.application.EDT
import com.intellij.openapi.project.Project
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The command name is ignored and no write lock or undo step is taken, unlike the platform, which
 * runs the action as a named, undoable write command.
 */
@Suppress("UNUSED_PARAMETER")
suspend fun <T> writeCommandAction(project: Project, commandName: String, action: () -> T): T =
    withContext(Dispatchers.EDT) { action() }
