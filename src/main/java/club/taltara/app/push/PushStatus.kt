/*
 * Status strings handed to the page; PushPermission.status returns the first three.
 */
package club.taltara.app.push

object PushStatus {
    const val NOT_DETERMINED = "notDetermined"
    const val AUTHORIZED = "authorized"
    const val DENIED = "denied"
    const val ERROR = "error"
}
