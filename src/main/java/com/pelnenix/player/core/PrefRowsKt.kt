package com.pelnenix.player.core
