/*
 * Declares a final class with no members, so it contributes no identifiers here.
 */
package com.tellevo.tools.charlescert;

public final class R$xml {
}
