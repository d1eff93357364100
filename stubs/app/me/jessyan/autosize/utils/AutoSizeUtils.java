/* Stand-in for AndroidAutoSize's AutoSizeUtils, which no registry serves: the dp conversion from the display metrics. */
package me.jessyan.autosize.utils;

import android.content.Context;

public final class AutoSizeUtils {
    public static int dp2px(Context context, float value) {
        return (int) (value * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
