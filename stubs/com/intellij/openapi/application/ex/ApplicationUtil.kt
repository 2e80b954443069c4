// Stand-in for the IDE's ApplicationUtil: waits for a future.
package com.intellij.openapi.application.ex

import com.intellij.openapi.progress.ProgressIndicator
import java.util.concurrent.Future

object ApplicationUtil {
  @JvmStatic fun <T> runWithCheckCanceled(future: Future<T>, indicator: ProgressIndicator?): T = future.get()
}
