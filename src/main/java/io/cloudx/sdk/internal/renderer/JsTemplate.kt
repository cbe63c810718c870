/*
 * Fills {{name}} placeholders in a JavaScript template and escapes strings for use inside
 * single-quoted JavaScript literals.
 */
package io.cloudx.sdk.internal.renderer

/**
 * Copies the text between placeholders unchanged. For example, "a{{x}}b" with x mapped to "1"
 * gives "a1b". Throws IllegalArgumentException for an unterminated or unknown placeholder.
 */
internal fun renderJsTemplate(template: String, placeholders: Map<String, String>): String {
    val output = StringBuilder(template.length)
    var index = 0

    while (index < template.length) {
        val placeholderStart = template.indexOf(PLACEHOLDER_START, startIndex = index)
        if (placeholderStart == -1) {
            output.append(template, index, template.length)
            break
        }
        output.append(template, index, placeholderStart)

        val placeholderNameStart = placeholderStart + PLACEHOLDER_START.length
        // The search for the closing braces starts after the opening pair, so "{{}}" yields an
        // empty name. Inserted values are never rescanned for placeholders.
        val placeholderEnd = template.indexOf(PLACEHOLDER_END, startIndex = placeholderNameStart)
        require(placeholderEnd != -1) {
            "Unterminated JavaScript placeholder at index $placeholderStart"
        }

        val name = template.substring(placeholderNameStart, placeholderEnd)
        val value = placeholders[name]
            ?: throw IllegalArgumentException("Unknown JavaScript placeholder at index $placeholderStart: $name")
        output.append(value)
        index = placeholderEnd + PLACEHOLDER_END.length
    }

    return output.toString()
}

/**
 * Escapes backslash, single quote, LF, CR, U+2028 and U+2029, any of which would otherwise end the
 * literal or its line. Double quotes pass through unchanged, so the result suits single-quoted
 * strings only.
 */
internal fun String.toJavaScriptPlaceholderValue(): String {
    val escaped = StringBuilder(length)
    for (index in indices) {
        when (this[index]) {
            '\\' -> escaped.append("\\\\")
            '\'' -> escaped.append("\\'")
            '\n' -> escaped.append("\\n")
            '\r' -> escaped.append("\\r")
            '\u2028' -> escaped.append("\\u2028")
            '\u2029' -> escaped.append("\\u2029")
            else -> escaped.append(this[index])
        }
    }
    return escaped.toString()
}

private const val PLACEHOLDER_START = "{{"
private const val PLACEHOLDER_END = "}}"
