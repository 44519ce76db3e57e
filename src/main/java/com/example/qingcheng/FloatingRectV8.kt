/*
 * Immutable integer position and size, compared by value as a data class.
 */
package com.example.qingcheng

internal data class FloatingRectV8(
    val x: Int,
    val y: Int,
    val width: Int,
    val height: Int,
)
