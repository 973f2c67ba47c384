package club.taltara.app.push

/**
 * Maps the notification permission facts to the page's [PushStatus]. The facts
 * are passed in, so the rule has no Android framework dependency.
 */
object PushPermission {

    /**
     * "authorized" when the manifest permission is granted AND system
     * notifications are enabled; else "notDetermined" if the permission is not
     * granted and was never requested; else "denied".
     */
    fun status(permissionGranted: Boolean, notificationsEnabled: Boolean, requested: Boolean): String = when {
        permissionGranted && notificationsEnabled -> PushStatus.AUTHORIZED
        // Granted but with notifications switched off counts as denied, not notDetermined. So does
        // a request that was made and refused.
        !permissionGranted && !requested -> PushStatus.NOT_DETERMINED
        else -> PushStatus.DENIED
    }
}
