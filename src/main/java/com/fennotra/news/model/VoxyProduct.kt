package com.fennotra.news.model

/**
 * The subscription product offered in this build.
 */
class VoxyProduct {
    var tutoringCredits: Int = 0
    var productCode: String = ""
}
