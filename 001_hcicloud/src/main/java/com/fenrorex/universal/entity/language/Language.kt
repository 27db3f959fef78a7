package com.fenrorex.universal.entity.language

/**
 * A language the app can recognise, e.g. "zh".
 */
data class Language(val id: String)
