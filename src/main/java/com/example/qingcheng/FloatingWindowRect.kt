package com.example.qingcheng

/**
 * Window position and size passed through the scheduler to onApply.
 */
data class FloatingWindowRect(
    val x: Int,
    val y: Int,
    val width: Int,
    val height: Int,
)
