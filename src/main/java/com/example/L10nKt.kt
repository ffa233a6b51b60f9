@file:JvmName("L10nKt")

package com.example

/**
 * Java callers reach this as L10nKt.translate(text, isEnglish).
 */
fun String.translate(isEnglish: Boolean): String {
    return L10n.translateVal(this, isEnglish)
}
