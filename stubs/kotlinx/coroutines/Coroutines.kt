// Stand-in for the kotlinx.coroutines scope API the plugin calls, on the standard library's kotlin.coroutines:
// a scope is a context, Dispatchers.IO marks work that runs on its own thread, CoroutineName names it.
package kotlinx.coroutines

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

class CoroutineName(val name: String) : AbstractCoroutineContextElement(CoroutineName) {
  companion object Key : CoroutineContext.Key<CoroutineName>
}

class IoDispatcher : AbstractCoroutineContextElement(IoDispatcher) {
  companion object Key : CoroutineContext.Key<IoDispatcher>
}

object Dispatchers {
  val IO: CoroutineContext = IoDispatcher()
}

interface CoroutineScope {
  val coroutineContext: CoroutineContext
}

fun CoroutineScope(context: CoroutineContext): CoroutineScope = object : CoroutineScope {
  override val coroutineContext = context
}
