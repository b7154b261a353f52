package com.pelnenix.player.core

/** Thrown when a release is not confirmed. */
class ReleaseNotConfirmedException(message: String) : Exception(message)
