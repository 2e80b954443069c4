// Stand-in for the HTTP Client's validation error.
package com.intellij.httpClient.http.request.run

class HttpRequestValidationException(message: String) : Exception(message)
