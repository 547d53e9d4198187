/*
 * Gives each thread its own EventLoop. EventLoopFactory creates it on the first read, and a
 * ThreadLocal keeps it until it is replaced or cleared.
 */
package com.draritia.garrinix

object EventLoopHolder {
    val eventLoopHolder = ThreadLocal<EventLoop?>()

    var eventLoop: EventLoop
        get() {
            var eventLoop: EventLoop? = eventLoopHolder.get()
            if (eventLoop == null) {
                eventLoop = EventLoopFactory.create()
                eventLoopHolder.set(eventLoop)
            }
            return eventLoop
        }
        set(eventLoop) = eventLoopHolder.set(eventLoop)

    fun clearEventLoop() {
        eventLoopHolder.set(null)
    }
}
