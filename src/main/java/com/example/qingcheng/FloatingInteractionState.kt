package com.example.qingcheng

/**
 * The interaction phases that FloatingWindowStateMachine moves through.
 */
enum class FloatingInteractionState {
    IDLE,
    DRAGGING,
    SCALING,
    SETTLING,
}
