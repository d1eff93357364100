/*
 * Parses the sign answer; each item gives a day, its coins and its state.
 */
package com.draroria.earnmore.entity

/** The seven sign days; toReceiveState 0 is a day still open to sign. */
data class Sign7ListEntity(val signList: List<Item>?) {
    data class Item(val day: Int, val coin: Int, val toReceiveState: Int)
}
