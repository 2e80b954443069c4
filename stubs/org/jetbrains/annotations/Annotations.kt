// Stand-in for the org.jetbrains.annotations that the plugin uses: Nls and PropertyKey.
package org.jetbrains.annotations

@Target(AnnotationTarget.FUNCTION, AnnotationTarget.VALUE_PARAMETER)
annotation class Nls

@Target(AnnotationTarget.VALUE_PARAMETER)
annotation class PropertyKey(val resourceBundle: String)
