/*
 * Declares a final class with no fields, methods or nested types to reference.
 */
package com.tellevo.golf.dev.resources;

public final class R$xml {
}
