/*
 * Sends every task to the shared scheduler in blocking mode and ignores the context.
 */
package com.draritia.garrinix

object MainThreadDispatcher : TaskDispatcher() {
    override fun dispatch(context: ExecutionContext, block: Runnable) {
        SharedScheduler.instance.dispatchWithContext(block, TaskMode.BLOCKING, false)
    }
}
