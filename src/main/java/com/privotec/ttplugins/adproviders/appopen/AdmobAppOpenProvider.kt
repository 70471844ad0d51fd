/*
 * Provides app-open ads by reusing all of the interstitial provider's listener wiring. createAd
 * hands back the ads manager's app-open ad. The init block then switches the type to APP_OPEN and
 * replaces the impression handler, so show and ILRD events are labelled as app-open. The
 * superclass listener reads mImpressionHandler on each event, so the replacement applies to every
 * event.
 */
package com.privotec.ttplugins.adproviders.appopen

import com.privotec.ttplugins.adproviders.TTPAdProviderInternal
import com.privotec.ttplugins.adproviders.TTPImpressionHandler
import com.privotec.ttplugins.adproviders.interstitials.AdmobInterstitialsProvider
import com.privotec.ttplugins.ttpcore.TTPServiceManager
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPAdType
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPAppOpenAd
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPAppOpenProvider
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPInterstitialAd

class AdmobAppOpenProvider(serviceMap: TTPServiceManager.ServiceMap,
                           adProvider: TTPAdProviderInternal
) : AdmobInterstitialsProvider(serviceMap, adProvider), TTPAppOpenProvider {

    override fun createAd(): TTPInterstitialAd {
        // Called from the superclass constructor. It may only use superclass properties that are
        // already set, such as mAdsManager, because this class's own state is not initialised yet.
        return mAdsManager.appOpenAd
    }

    init {
        mAdType = TTPAdType.APP_OPEN
        mImpressionHandler = TTPImpressionHandler(serviceMap, mAdType)
    }

    /**
     * App-open loading also needs the activity, so the stored ad is cast to TTPAppOpenAd. That
     * cast depends on createAd above.
     */
    override fun loadAd(key: String) {
        (mInterstitialAd as TTPAppOpenAd).loadAd(mActivity, key)
    }
}
