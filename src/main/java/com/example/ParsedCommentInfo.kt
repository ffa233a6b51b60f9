/*
 * Holds optional frequency and operator strings; both are null when absent.
 */
package com.example

data class ParsedCommentInfo(
    val frequency: String? = null,
    val operator: String? = null
)
