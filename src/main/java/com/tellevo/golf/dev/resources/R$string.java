/*
 * Declares a final, memberless class; its implicit public constructor is its only member.
 */
package com.tellevo.golf.dev.resources;

public final class R$string {
}
