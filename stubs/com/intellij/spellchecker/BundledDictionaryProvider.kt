// Stand-in for the spell-checker's BundledDictionaryProvider extension interface.
package com.intellij.spellchecker

interface BundledDictionaryProvider {
  fun getBundledDictionaries(): Array<String>
}
