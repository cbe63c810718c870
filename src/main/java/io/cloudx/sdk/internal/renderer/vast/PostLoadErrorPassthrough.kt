package io.cloudx.sdk.internal.renderer.vast

/** Returns the observed flag unchanged. */
internal object PostLoadErrorPassthrough {
    /**
     * Identity function: true stays true and false stays false, and it never suspends.
     */
    suspend operator fun invoke(value: Boolean) = value
}
