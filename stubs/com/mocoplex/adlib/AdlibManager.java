// Stand-in for the Adlib ad SDK's manager, which is not rebuilt here: every call does nothing,
// and no ad is fetched or shown.
package com.mocoplex.adlib;

import android.content.Context;

public class AdlibManager {

	public interface AdlibVersionCheckingListener {
	}

	public void onCreate(Context context) {
	}

	public void onResume(Context context) {
	}

	public void onPause() {
	}

	public void onDestroy(Context context) {
	}

	public void setAdsContainer(int rid) {
	}

	public void bindAdsContainer(AdlibAdViewContainer container) {
	}

	public void setVersionCheckingListner(AdlibVersionCheckingListener listener) {
	}

	public void destroyAdsContainer() {
	}
}
