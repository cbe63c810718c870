/*
 * Empty resource-id holder for drawables in this package, declaring no fields.
 */
package com.tellevo.android.golf;

public final class R$drawable {
}
