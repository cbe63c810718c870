/*
 * Declares a final, memberless class, so it cannot be subclassed and exposes no identifiers.
 */
package com.tellevo.golf.dev.resources;

public final class R$drawable {
}
