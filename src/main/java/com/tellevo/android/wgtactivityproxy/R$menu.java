/*
 * Empty resource-id holder for menus, declaring no fields.
 */
package com.tellevo.android.wgtactivityproxy;

public final class R$menu {
}
