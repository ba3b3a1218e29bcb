// Stand-in of the IntelliJ Platform (the host): only what the library calls.
package com.intellij.util.messages

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Proxy
import java.util.concurrent.CopyOnWriteArrayList

class Topic<L : Any>(val displayName: String, val listenerClass: Class<L>)

class MessageBus {
    private val subscribers = CopyOnWriteArrayList<Pair<Topic<*>, Any>>()

    fun connect(parent: Disposable): MessageBusConnection = MessageBusConnection(parent)

    /**
     * Delivers only to this bus's own subscribers, unlike the platform, where a message on the
     * application bus also reaches subscribers on project buses.
     */
    fun <L : Any> syncPublisher(topic: Topic<L>): L =
        topic.listenerClass.cast(Proxy.newProxyInstance(topic.listenerClass.classLoader, arrayOf(topic.listenerClass)) { _, method, args ->
            if (method.declaringClass == Any::class.java) return@newProxyInstance null
            for ((t, listener) in subscribers) if (t == topic) {
                try {
                    method.invoke(listener, *args.orEmpty())
                } catch (e: InvocationTargetException) {
                    throw e.targetException
                }
            }
            null
        })

    inner class MessageBusConnection(parent: Disposable) {
        private val mine = mutableListOf<Pair<Topic<*>, Any>>()

        init {
            Disposer.register(parent) { subscribers.removeAll(mine.toSet()) }
        }

        fun <L : Any> subscribe(topic: Topic<L>, listener: L) {
            val entry = topic to listener
            mine += entry
            subscribers += entry
        }
    }
}
