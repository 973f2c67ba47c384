package club.taltara.app.push

/**
 * Normalises push click values from the JS bridge and FCM payloads, with bridge values
 * taking precedence.
 */
object PushClick {
    const val EXTRA_URL = "push_url"
    const val EXTRA_MID = "push_mid"
    const val EXTRA_ID = "push_id"

    const val FCM_URL = "url"
    const val FCM_MID = "mid"
    const val FCM_MESSAGE_ID = "google.message_id"

    data class Raw(val url: String?, val mid: String?, val id: String?)

    data class Target(val url: String, val identifier: String)

    fun fromValues(
        bridgeUrl: String?,
        bridgeMid: String?,
        id: String?,
        fcmUrl: String?,
        fcmMid: String?,
        fcmMessageId: String?,
    ): Raw = Raw(
        url = bridgeUrl.normalized() ?: fcmUrl.normalized(),
        mid = bridgeMid.normalized() ?: fcmMid.normalized(),
        id = id.normalized() ?: fcmMessageId.normalized(),
    )

    fun resolve(router: PushRouter, raw: Raw): Target? {
        /**
         * Returns no Target when the router yields no destination, including when the URL is null.
         */
        val destination = router.destination(raw.url) ?: return null
        /**
         * The identifier falls back from mid to id to the destination. With neither mid nor id,
         * the URL itself is used.
         */
        return Target(destination, raw.mid ?: raw.id ?: destination)
    }

    /**
     * Only a payload carrying a destination URL can be opened.
     */
    fun hasTarget(raw: Raw): Boolean = raw.url != null

    /**
     * Whitespace-only input becomes null, so a blank bridge value never hides an FCM value. For
     * example, "  " gives null.
     */
    private fun String?.normalized(): String? = this?.trim()?.takeIf { it.isNotEmpty() }
}
