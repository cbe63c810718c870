package com.tellevo.android.wgtactivityproxy;

/**
 * Arrays of attribute resource ids, one array per styleable. A styled attribute is read by its
 * position within its array, so element order matters.
 */
public final class R$styleable {
    public static int[] FontFamily = {2130968741, 2130968742, 2130968743, 2130968744, 2130968745, 2130968746, 2130968747};
    public static int[] FontFamilyFont = {16844082, 16844083, 16844095, 16844143, 16844144, 2130968739, 2130968748, 2130968749, 2130968750, 2130968908};
    public static int[] LoadingImageView = {2130968659, 2130968761, 2130968762};
    public static int[] SignInButton = {2130968645, 2130968674, 2130968835};
}
