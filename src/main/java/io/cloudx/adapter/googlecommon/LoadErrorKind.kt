package io.cloudx.adapter.googlecommon

/** Classification of a load failure. */
internal enum class LoadErrorKind {
    APP_ID_MISSING,

    INVALID_REQUEST,

    OTHER,

    /**
     * The semicolon ends the entry list; add new kinds above it.
     */
    ;
}
