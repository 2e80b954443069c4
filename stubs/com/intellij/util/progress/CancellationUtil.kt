// Stand-in for the IDE's CancellationUtil: waits for a future.
package com.intellij.util.progress

import java.util.concurrent.Future

object CancellationUtil {
  @JvmStatic fun <T> getCancellable(future: Future<T>): T = future.get()
}
