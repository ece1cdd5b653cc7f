/*
 * Maps raw command strings for setting a URL, stop, pause and play to enum values, and looks one
 * up by its raw string.
 */
package com.caldalia.arseblog.player.enum_

enum class PlayerServiceExtra(var rawValue:String) {
    EXTRA_SET_URL(rawValue = "SET_URL"),
    EXTRA_STOP(rawValue = "STOP"),
    EXTRA_PAUSE(rawValue = "PAUSE"),
    EXTRA_PLAY(rawValue = "PLAY");


    companion object {
        /**
         * Scans the entries in declaration order and returns the first whose rawValue equals value
         * exactly, so "PLAY" gives EXTRA_PLAY while "play" or any unknown string gives null.
         */
        fun generateOptional(value: String): PlayerServiceExtra? {
            val values = values()
            for (item in values) {
                if (item.rawValue == value) {
                    return item
                }
            }
            return null
        }
    }
}
