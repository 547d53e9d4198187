package com.draritia.garrinix

/**
 * 위치가 있는 아이템 인터페이스
 */
interface PositionedItem {
    /**
     * Implementations expose a position together with the label shown for it.
     */
    val position: Position
    val label: String
}
