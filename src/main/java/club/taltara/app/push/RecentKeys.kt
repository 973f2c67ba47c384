/*
 * Remembers when each key was last accepted, refuses a repeat inside the window and drops the
 * oldest keys once past capacity. With the default window, a repeat is refused until its key is
 * evicted.
 */
package club.taltara.app.push

class RecentKeys(
    private val capacity: Int = 32,
    private val windowMs: Long = Long.MAX_VALUE
) {
    private val keys = LinkedHashMap<String, Long>()

    fun accept(key: String?, nowMs: Long = System.currentTimeMillis()): Boolean {
        synchronized(this) {
            val normalized = key?.trim().orEmpty()
            if (normalized.isEmpty()) return true
            val last = keys[normalized]
            if (last != null && nowMs - last < windowMs) return false
            // Removing and re-inserting moves the key to the end, so eviction drops the least
            // recently accepted key.
            keys.remove(normalized)
            keys[normalized] = nowMs
            while (keys.size > capacity) {
                val oldest = keys.keys.firstOrNull() ?: break
                keys.remove(oldest)
            }
            return true
        }
    }
}
