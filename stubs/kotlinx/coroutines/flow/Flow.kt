// Stand-in for the kotlinx.coroutines flow API the plugin calls (flow, emit, catch, shareIn, SharedFlow,
// SharingStarted.Lazily), on the standard library's kotlin.coroutines. shareIn starts the upstream flow on its own
// thread when the first collector comes, keeps every value, and hands them to each collector in order.
package kotlinx.coroutines.flow

import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlin.coroutines.Continuation
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.startCoroutine

fun interface FlowCollector<in T> {
  suspend fun emit(value: T)
}

interface Flow<out T> {
  suspend fun collect(collector: FlowCollector<T>)
}

interface SharedFlow<out T> : Flow<T>

enum class SharingStarted { Lazily }

fun <T> flow(block: suspend FlowCollector<T>.() -> Unit): Flow<T> = object : Flow<T> {
  override suspend fun collect(collector: FlowCollector<T>) = collector.block()
}

fun <T> Flow<T>.catch(action: suspend FlowCollector<T>.(Throwable) -> Unit): Flow<T> = object : Flow<T> {
  override suspend fun collect(collector: FlowCollector<T>) {
    try {
      this@catch.collect(collector)
    } catch (e: Throwable) {
      collector.action(e)
    }
  }
}

fun <T> Flow<T>.shareIn(scope: CoroutineScope, started: SharingStarted, replay: Int = 0): SharedFlow<T> {
  val upstream = this
  return object : SharedFlow<T> {
    private val values = mutableListOf<T>()
    private var running = false
    private var done = false
    private val lock = Object()

    private fun start() = synchronized(lock) {
      if (running) return
      running = true
      val name = scope.coroutineContext[CoroutineName]?.name ?: "shareIn"
      Thread({
        val block: suspend () -> Unit = { upstream.collect { value -> synchronized(lock) { values += value; lock.notifyAll() } } }
        block.startCoroutine(Continuation(EmptyCoroutineContext) { synchronized(lock) { done = true; lock.notifyAll() } })
      }, name).apply { isDaemon = true }.start()
    }

    override suspend fun collect(collector: FlowCollector<T>) {
      start()
      var index = 0
      while (true) {
        val next = synchronized(lock) {
          while (index >= values.size && !done) lock.wait()
          if (index < values.size) values[index++] else return
        }
        collector.emit(next)
      }
    }
  }
}
