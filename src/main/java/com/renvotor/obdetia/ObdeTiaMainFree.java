/*
 * Adds banner ads to the ObdeTiaMain activity. onCreate runs the parent's setup and creates an
 * AdlibManager. It then registers three ad platform adapter classes and a key in AdlibConfig,
 * appends an ad container to the layout_main view and binds that container to the manager.
 * onResume, onPause and onDestroy call the manager before the parent's handlers, and the public
 * methods at the end delegate straight to it.
 */
package com.renvotor.obdetia;

import android.os.Bundle;
import android.view.ViewGroup;

import com.mocoplex.adlib.AdlibAdViewContainer;
import com.mocoplex.adlib.AdlibConfig;
import com.mocoplex.adlib.AdlibManager;
import com.obdetia.ObdeTiaMain;

import java.util.Locale;

public class ObdeTiaMainFree extends ObdeTiaMain {
	
    private AdlibManager _amanager;
    
	protected AdlibAdViewContainer avc = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The ad setup follows the parent's onCreate because findViewById below only finds
		// layout_main once a content view has been set.
		super.onCreate(savedInstanceState);
		
		///init ads
        _amanager = new AdlibManager();
        _amanager.onCreate(this);
        // Platform bindings and the key are set before any container is bound to the manager.
        initAds();
        //init ads banner
        avc = new AdlibAdViewContainer(this);
        // The banner spans the full width and its height wraps its content. It is added after the
        // existing children of layout_main, so it sits last.
        ViewGroup.LayoutParams p = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        avc.setLayoutParams(p);
        ViewGroup vg = (ViewGroup) findViewById(R.id.layout_main);
        vg.addView(avc);
        bindAdsContainer(avc);
        
	}
	
	@Override
	public void onDestroy() {
        // The manager is torn down before the parent's onDestroy runs.
        _amanager.onDestroy(this);
        super.onDestroy();
	}
	
    protected void initAds() {
        AdlibConfig.getInstance().bindPlatform("ADMOB",
                "com.renvotor.obdetia.ads.SubAdlibAdViewAdmob");
        AdlibConfig.getInstance().bindPlatform("TAD",
                "com.renvotor.obdetia.ads.SubAdlibAdViewTAD");
        AdlibConfig.getInstance().bindPlatform("NAVER",
                "com.renvotor.obdetia.ads.SubAdlibAdViewNaverAdPost");

        Locale locale = getResources().getConfiguration().locale;
        // The key is chosen once, from the device language at creation: Korean gets its own key
        // and every other language gets the default one.
        if (locale.getLanguage().equals("ko")) {
            AdlibConfig.getInstance().setAdlibKey("YOUR_ADLIB_KEY_KO"); 
                            
        } else {
            AdlibConfig.getInstance().setAdlibKey("YOUR_ADLIB_KEY");
        }
        
    }
    
    @Override
    protected void onResume() {
        _amanager.onResume(this);
        super.onResume();
    }
    
    @Override
    protected void onPause() {
    	_amanager.onPause();
        super.onPause();
    }
    
	/*******************************************************************************************************
	 *   ADS 관련 함수
	 *******************************************************************************************************/
    public void setAdsContainer(int rid) {
        _amanager.setAdsContainer(rid);
    }
    public void bindAdsContainer(AdlibAdViewContainer container) {
        _amanager.bindAdsContainer(container);
    }
    public void setVersionCheckingListner(AdlibManager.AdlibVersionCheckingListener listener) {
        _amanager.setVersionCheckingListner(listener);
    }
    public void destroyAdsContainer() {
        _amanager.destroyAdsContainer();
    }
	/*******************************************************************************************************
	 *   ADS 관련 함수 끝
	 *******************************************************************************************************/
}
