// Stand-in of the IntelliJ Platform (the host): only what the library calls.
package com.intellij.openapi.application

import com.intellij.util.messages.MessageBus
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.asCoroutineDispatcher
import java.util.concurrent.Executors

class Application {
    var isUnitTestMode = false
    val messageBus = MessageBus()
}

object ApplicationManager {
    private val application = Application()

    @JvmStatic
    fun getApplication() = application
}

/**
 * A daemon thread named EDT, not Swing's event dispatch thread as in the platform.
 */
private val edt = Executors.newSingleThreadExecutor { Thread(it, "EDT").apply { isDaemon = true } }.asCoroutineDispatcher()

@Suppress("UnusedReceiverParameter")
val Dispatchers.EDT: CoroutineDispatcher get() = edt
