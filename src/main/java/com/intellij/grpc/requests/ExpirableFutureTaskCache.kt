/*
 * Memoizes asynchronous results per key with a Caffeine loading cache: get returns a future that
 * runs valueComputation on the application executor on a miss, shared by concurrent callers.
 */
package com.intellij.grpc.requests

import com.github.benmanes.caffeine.cache.AsyncLoadingCache
import com.github.benmanes.caffeine.cache.CacheLoader
import com.github.benmanes.caffeine.cache.Caffeine
import com.intellij.util.concurrency.AppExecutorUtil
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit

/**
 * Helper generic class for saving calls future task of retrieving info.
 * */
open class ExpirableFutureTaskCache<KeyType, ValueType>(
  secondsToExpireAfterAccess: Long = 3L,
  maximumSize: Long = 100,
  valueComputation: (KeyType) -> ValueType) {

  /**
   * By default entries expire three seconds after last access and at most 100 are kept.
   */
  private val asyncCache: AsyncLoadingCache<KeyType, ValueType> = Caffeine.newBuilder()
    .expireAfterAccess(secondsToExpireAfterAccess, TimeUnit.SECONDS)
    .maximumSize(maximumSize)
    .executor(AppExecutorUtil.getAppExecutorService())
    .buildAsync(CacheLoader { key: KeyType -> valueComputation(key) })

  fun get(key: KeyType): CompletableFuture<ValueType> = asyncCache.get(key)!!
}
