/*
 * Shares one migration result across threads; @Volatile makes every write visible to other
 * threads.
 */
package com.pelnenix.player.core

class MigrationResultHolder {
    @Volatile var result: MigrateResult? = null
}
