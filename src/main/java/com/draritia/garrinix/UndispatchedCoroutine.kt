package com.draritia.garrinix

/**
 * Coroutine that resumes its continuation within the continuation's own thread context and
 * restores any thread state it saved beforehand.
 */
class UndispatchedCoroutine<in T>(
    context: CoroutineContext,
    uCont: Continuation<T>
) : ScopeCoroutine<T>(context.let { if (it.get(UndispatchedMarker) != null) it else it.plus(UndispatchedMarker) }, uCont) {
  // Held per thread, so state saved on one thread is restored only by a resume on that same
  // thread.
  private val savedThreadState = ThreadLocal<Pair<CoroutineContext, Any?>?>()

  @Suppress("DEPRECATION_ERROR")
  init {
    // when the caller's context has no dispatcher, record the thread state
    // so that it is restored on the first resume
    if (uCont.context.get(ContinuationInterceptor.Key) !is CoroutineDispatcher) {
      // Updating and then restoring at once yields the previous thread values without leaving the
      // new context installed; those values are kept for afterResume.
      val oldValue = ThreadContext.updateThreadContext(context, null)
      ThreadContext.restoreThreadContext(context, oldValue)
      saveThreadState(context, oldValue)
    }
  }

  override fun afterResume(state: Any?) {
    // Saved state is restored once, then cleared, so a later resume does not restore it again.
    savedThreadState.get()?.let { (ctx, value) ->
      ThreadContext.restoreThreadContext(ctx, value)
      savedThreadState.set(null)
    }
    val result = CompletionStates.recoverResult(state, uCont)
    val context = uCont.context
    val oldValue = ThreadContext.updateThreadContext(context, null)
    val undispatchedCompletion: UndispatchedCoroutine<*>? =
        if (oldValue !== ThreadContext.NO_THREAD_ELEMENTS) {
          CoroutineContexts.updateUndispatchedCompletion(uCont, context, oldValue)
        } else {
          null
        }
    try {
      uCont.resumeWith(result)
    } finally {
      // clearThreadState also drops the completion's saved state; restore is skipped only when
      // that completion had none left.
      if (undispatchedCompletion == null || undispatchedCompletion.clearThreadState()) {
        ThreadContext.restoreThreadContext(context, oldValue)
      }
    }
  }

  // True only when state was saved, and then clears it; set returns Unit, so the comparison always
  // holds.
  fun clearThreadState(): Boolean =
      savedThreadState.get() != null && savedThreadState.set(null) == Unit

  fun saveThreadState(context: CoroutineContext, oldValue: Any?) {
    savedThreadState.set(context to oldValue)
  }
}
