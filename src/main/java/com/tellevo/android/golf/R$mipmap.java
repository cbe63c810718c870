/*
 * Empty resource-id holder for mipmaps in this package, declaring no fields.
 */
package com.tellevo.android.golf;

public final class R$mipmap {
}
