package vn.bribemex.gioyoutubebe

/**
 * Pure subscription-state model for the child device.
 */
object SubLogic {

    /**
     * Only EXPIRED changes behaviour here; wire values are trimmed and lowercased first, so "
     * Grace " maps to GRACE.
     */
    enum class State { ACTIVE, GRACE, EXPIRED }

    /** Map the wire value → [State]. Null / unknown ⇒ ACTIVE. */
    fun parse(wire: String?): State = when (wire?.trim()?.lowercase()) {
        "grace" -> State.GRACE
        "expired" -> State.EXPIRED
        else -> State.ACTIVE
    }

    /**
     * Whether the child device may apply remotely-pushed limits; false only
     * for EXPIRED.
     */
    fun remoteApplyAllowed(state: State): Boolean = state != State.EXPIRED
}
