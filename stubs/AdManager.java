// STAND-IN: the app's ad service is not part of this build. This class only keeps the screens'
// calls; it loads no ad and shows nothing, and the ad slot stays empty.
package com.mivorio.dev663676.app705449;

import android.app.Activity;
import android.widget.LinearLayout;

public class AdManager {

    /**
     * Would load a banner into the layout; the stand-in leaves it empty.
     */
    public static void loadBanner(Activity activity, LinearLayout layout) {
    }

    /**
     * Would refresh the banners shown; the stand-in has none.
     */
    public static void refresh() {
    }
}
