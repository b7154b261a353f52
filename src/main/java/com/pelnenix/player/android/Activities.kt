package com.pelnenix.player.android

import android.app.Activity

/** The application object, typed as this app's [TvApp]. */
internal val Activity.app: TvApp
    get() = application as TvApp
