/*
 * Turns a Date into relative text such as "5 minutes ago".
 */
package com.caldalia.arseblog.utils

import android.text.format.DateUtils
import java.util.Date

/* -------------------------------- LocalDateTimeUtils -------------------------------- */

internal class LocalDateTimeUtils {

    companion object {

        fun generateFormattedElapsedTime(inputDate: Date): String {

            // The result is measured against the current time at each call, so the same Date gives
            // different text later.
            return DateUtils.getRelativeTimeSpanString(
                inputDate.time
            ).toString()
        }
    }
}
