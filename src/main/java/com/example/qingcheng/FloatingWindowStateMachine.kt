/*
 * Tracks the floating window's interaction phase. Every call sets its state without checking the
 * current one, so no transition is ever rejected; for example, onSettled returns any state to
 * IDLE.
 */
package com.example.qingcheng

class FloatingWindowStateMachine {
    var state: FloatingInteractionState = FloatingInteractionState.IDLE
        private set

    fun onDragStart() {
        state = FloatingInteractionState.DRAGGING
    }

    fun onScaleStart() {
        state = FloatingInteractionState.SCALING
    }

    fun onGestureEnd() {
        state = FloatingInteractionState.SETTLING
    }

    fun onSettled() {
        state = FloatingInteractionState.IDLE
    }
}
