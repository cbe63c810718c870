/*
 * Shown after a WeChat sign-in: WXEntryActivity starts it once the tokens are stored in Constants.
 */
package com.AlraLio.GolfiN;

import android.app.Activity;

public class UserInfoActivity extends Activity {
}
