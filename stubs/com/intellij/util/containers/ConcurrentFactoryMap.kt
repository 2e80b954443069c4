// Stand-in for the IDE's ConcurrentFactoryMap: a concurrent map that computes missing values on get.
package com.intellij.util.containers

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentMap

object ConcurrentFactoryMap {
  @JvmStatic fun <K : Any, V : Any> createMap(computeValue: (K) -> V): ConcurrentMap<K, V> = object : ConcurrentHashMap<K, V>() {
    @Suppress("UNCHECKED_CAST")
    override fun get(key: K): V? = computeIfAbsent(key as K) { computeValue(it) }
  }
}
