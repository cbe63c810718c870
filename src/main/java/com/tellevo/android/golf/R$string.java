/*
 * Empty resource-id holder for strings in this package, declaring no ids.
 */
package com.tellevo.android.golf;

public final class R$string {
}
