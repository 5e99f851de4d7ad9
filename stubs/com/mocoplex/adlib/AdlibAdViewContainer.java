// Stand-in for the Adlib ad SDK's banner container, which is not rebuilt here: an empty view.
package com.mocoplex.adlib;

import android.content.Context;
import android.widget.FrameLayout;

public class AdlibAdViewContainer extends FrameLayout {

	public AdlibAdViewContainer(Context context) {
		super(context);
	}
}
