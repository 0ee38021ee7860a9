/*
 * Turns a web accept string of comma-separated extensions and MIME types into a comma-separated
 * list of MIME types. Tokens containing "/" pass through as written, dot-prefixed extensions are
 * looked up case-insensitively in a fixed table, and every other token is dropped.
 */
package com.garnovan.app.common

object MimeType {
    // File extension to MIME type mapping
    private val extMimeMap = mapOf(
        ".pdf" to "application/pdf",
        ".doc" to "application/msword",
        ".docx" to "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
        ".xls" to "application/vnd.ms-excel",
        ".xlsx" to "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
        ".ppt" to "application/vnd.ms-powerpoint",
        ".pptx" to "application/vnd.openxmlformats-officedocument.presentationml.presentation",
        ".json" to "application/json",
        ".csv" to "text/csv",
        ".md" to "text/markdown",
        ".yaml" to "text/yaml",
        ".yml" to "text/yaml",
        ".jpg" to "image/jpeg",
        ".jpeg" to "image/jpeg",
        ".png" to "image/png",
        ".gif" to "image/gif",
        ".bmp" to "image/bmp",
        ".txt" to "text/plain",
        ".log" to "text/plain",
        ".xml" to "application/xml",
        ".vue" to "text/plain",
        ".jsx" to "application/javascript",
        ".js" to "application/javascript",
        ".ts" to "application/javascript",
        ".tsx" to "application/javascript",
        ".cpp" to "text/x-c",
        ".c" to "text/x-c",
        ".h" to "text/x-c",
        ".java" to "text/x-java-source",
        ".kt" to "text/plain",
        ".swift" to "text/plain",
        ".py" to "text/x-python",
        ".cs" to "text/plain",
        ".go" to "text/plain",
        ".rb" to "text/plain",
        ".sql" to "text/plain",
        ".rs" to "text/plain",
        ".dart" to "text/plain",
        ".pl" to "text/plain",
        ".sh" to "application/x-sh",
        ".bat" to "application/x-bat",
        ".ml" to "text/plain",
        ".hs" to "text/plain",
        ".scala" to "text/plain",
        ".clj" to "text/plain",
        ".groovy" to "text/plain",
        ".lua" to "text/x-lua",
        ".r" to "text/plain",
        ".f90" to "text/plain",
        ".ps1" to "text/plain",
        ".vbs" to "text/plain",
        ".tex" to "application/x-tex",
        ".cfg" to "text/plain",
        ".ini" to "text/plain",
        ".pyi" to "text/plain",
        ".pyd" to "application/x-python-code",
        ".scss" to "text/x-scss",
        ".less" to "text/plain",
        ".sass" to "text/x-sass",
        ".env" to "text/plain",
        ".lock" to "text/plain",
        ".conf" to "text/plain",
        ".cnf" to "text/plain",
        ".php" to "application/x-php"
    )

    /**
     * Converts a comma-separated accept string of extensions and MIME types
     * into a comma-separated list of MIME types; unknown extensions are dropped,
     * e.g. ".png,.jpg" -> "image/png,image/jpeg".
     */
    fun acceptToMimeTypes(accept: String): String {
        // A set removes duplicates. ".jpg,.jpeg" maps both tokens to image/jpeg but yields one
        // entry, and the default mutable set keeps first-seen order.
        val set = mutableSetOf<String>()
        // Trimming lets ".png, .jpg" match the table keys. An empty accept string splits to a
        // single "", which fits neither branch, so the result is "".
        accept.split(",").map { it.trim() }.forEach {
            if (it.contains("/") && !it.startsWith(".")) {
                // If `it` is a MIME type, add it to the set.
                set.add(it)
            } else if (it.startsWith(".")) {
                // `it` is an extension
                extMimeMap[it.lowercase()]?.let { mime ->
                    set.add(mime)
                }
            }
        }
        return set.joinToString(",")
    }
}
