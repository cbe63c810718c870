/*
 * Empty resource-id holder for dimension resources, declaring no fields.
 */
package com.tellevo.android.wgtactivityproxy;

public final class R$dimen {
}
