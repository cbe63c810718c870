package io.cloudx.sdk.internal.state

/**
 * Backing store for the cross-install identifier. `retrieve()` returns the stored id or null;
 * `store()` writes the given id.
 */
public interface InstallIdStore {
    /**
     * Returns null when nothing is stored. The provider also treats a blank id as absent.
     */
    public suspend fun retrieve(): String?
    public suspend fun store(id: String)
}
