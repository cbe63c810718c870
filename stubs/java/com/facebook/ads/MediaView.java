/* Stand-in for Meta Audience Network (an ad service, not served): an image-only media view. */
package com.facebook.ads;

import android.content.Context;
import android.view.View;

public class MediaView extends View {
    public MediaView(Context context) {
        super(context);
    }

    public boolean isVideoContent() { return false; }
    public long getVideoDuration() { return 0L; }
}
