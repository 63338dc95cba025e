/*
 * Pairs each category row kind with the Int tag its view stores.
 */
package com.nornerio.notes

enum class Mode(val mode: Int) {
    NOTE(1),
    DIARY(2),
}
