// Stand-in for the IDE's ModificationTracker, declared in Java so that Kotlin code can both
// override getModificationCount() and read .modificationCount.
package com.intellij.openapi.util;

public interface ModificationTracker {
  long getModificationCount();
}
