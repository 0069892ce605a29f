/*
 * Holds a count, defaulting to zero when none is given.
 */
package com.drasalio.hitserdiy.data

data class TracksRef(val total: Int = 0)
