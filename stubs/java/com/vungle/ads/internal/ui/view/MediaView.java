/* Stand-in for the Vungle/Liftoff SDK (see com.vungle.ads.VungleAds). */
package com.vungle.ads.internal.ui.view;

import android.content.Context;
import android.widget.RelativeLayout;

public class MediaView extends RelativeLayout {
    public MediaView(Context context) {
        super(context);
    }
}
