/*
 * Supplies the spell checker with one bundled word list, loaded from the grpc.dic classpath
 * resource.
 */
package com.intellij.grpc

import com.intellij.spellchecker.BundledDictionaryProvider

class GrpcBundledDictionaryProvider : BundledDictionaryProvider {
  override fun getBundledDictionaries(): Array<String> {
    return arrayOf("/dictionaries/grpc.dic")
  }
}
