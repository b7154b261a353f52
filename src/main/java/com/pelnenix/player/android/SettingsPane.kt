/*
 * Lets any Activity reach its application as TvApp; any other application class throws
 * ClassCastException.
 */
package com.pelnenix.player.android

import android.app.Activity

internal val Activity.app: TvApp
    get() = application as TvApp
