package delegate

import kotlin.properties.Delegates
import kotlin.properties.ReadWriteProperty

/**
 * Delegates for colour properties that are set once at start-up: reading one before it is set
 * throws IllegalStateException.
 */
object ColorPropertyFactory {
    fun <T : Any> create(): ReadWriteProperty<Any?, T> = Delegates.notNull()
}
