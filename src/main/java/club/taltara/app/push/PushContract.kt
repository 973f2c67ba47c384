package club.taltara.app.push

/**
 * JSON payload handed to the web app with the permission status and, when known, the token.
 */
fun pushTokenPayload(status: String, token: String?): String = buildString(64) {
    append("{\"status\":\"").append(jsonEscape(status)).append('"')
    // A blank or null token is left out rather than sent as an empty string.
    if (!token.isNullOrBlank()) {
        append(",\"token\":\"").append(jsonEscape(token)).append('"')
    }
    append(",\"platform\":\"android\"}")
}

/** Script that passes the payload to window.DkPushOnToken when the page defines it. */
fun tokenCallbackScript(payload: String): String =
    "if (typeof window.DkPushOnToken === 'function') { window.DkPushOnToken(\"" +
        jsonEscape(payload) +
        "\"); }"

/**
 * Used twice for the callback: once on each field inside the JSON, then on the whole JSON as a JS
 * string literal. The page therefore receives the JSON as text.
 */
fun jsonEscape(value: String): String {
    val output = StringBuilder(value.length + 8)
    for (index in value.indices) {
        when (val character = value[index]) {
            '"' -> output.append("\\\"")
            '\\' -> output.append("\\\\")
            '\n' -> output.append("\\n")
            '\r' -> output.append("\\r")
            '\t' -> output.append("\\t")
            else ->
                if (character.code < 32) {
                    output.append("\\u").append(character.code.toString(16).padStart(4, '0'))
                } else {
                    output.append(character)
                }
        }
    }
    return output.toString()
}
