/*
 * Holds signature, data and type strings as mutable module-internal fields.
 */
package com.fennotra.news.model

class Paywall(signature: String, data: String, type: String) {
    internal var signature: String = signature
    internal var data: String = data
    internal var type: String = type
}
