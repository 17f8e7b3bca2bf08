package vn.prilerex.sdk.utils;

import android.content.res.Resources;

public class ViewUtils {

	public static int dpToPx(int dp) {
		return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
	}

}
