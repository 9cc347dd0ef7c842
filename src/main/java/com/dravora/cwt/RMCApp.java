package com.dravora.cwt;

import android.content.Context;
import android.support.multidex.MultiDex;
import android.support.multidex.MultiDexApplication;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.TransactionDetails;
import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.DefaultLogger;
import io.fabric.sdk.android.Fabric;

/**
 * Application subclass that owns the one static billing processor and the ad-status flags other
 * code reads statically; it also receives its own billing callbacks.
 */
public class RMCApp extends MultiDexApplication implements BillingProcessor.IBillingHandler {
  private static BillingProcessor billingProcessor;
  private static boolean adsEnabled = true;
  /**
   * Stays false until refreshAdStatus first runs, so areAdsEnabled returns false before then.
   */
  private static boolean adStatusLoaded = false;

  /**
   * Returns null when the processor was never created in onCreate.
   */
  public static BillingProcessor getBillingProcessor() {
    return billingProcessor;
  }

  @Override
  public void onCreate() {
    super.onCreate();

    // Set up Crashlytics
    Crashlytics crashlyticsKit = new Crashlytics();

    // Initialize Fabric with the crashlytics kit.
    Fabric.with(new Fabric.Builder(this).kits(crashlyticsKit)
        .logger(new DefaultLogger(2))
        .build());


    // When this check fails, no processor is created and refreshAdStatus is not called here, so
    // adStatusLoaded stays false.
    if (BillingProcessor.isIabServiceAvailable(getApplicationContext())) {
      billingProcessor = new BillingProcessor(this,
          AppUtils.decodeBase64(
              "J,+Ul.+T^QklqQ>U!.:.>#^5CM9.j.x<aGjpAml(,<3Z+ETFU*UV>;%G^Q#U!^B<P,Q}6BA$O#E.>,>BNSUlCQ+9d)>LQ^6BAA)><+U$EwY%JTHSD<k,xf.<%%lg3+QlMQ)><%d.lMCSH>Nsd+.tQ;+9^Q#W.>,<%E$4(V}!.G2+F^AHT,^o^UmBhf>1A,*>>^s#f(XV,O,,$Sz2TZ(X}N;j>^U#n)<;<d,$lZ1Az(d}k><%V,$SWn,l,},3U^DdGNE>Tv}^S#l(V},$%mNGjk:WX*N},#$C$ZXQ*,>^4$K*3I9#f.>^+9BM$V(D},$%A3,ODTIL>95x+.#^f#lpZ!.>%^fnA<:}nM+GTWK6U(1},$,$^J1o6YV*,>^p.6fVFw!)>!.d+mVp#M(6.,4mS+nlr)%+SnT$h(e:BAX,,^+S(<G^MFY3gw$MHN),<%A$V6hnU,<,;+t$F%Ve)*>W}l%HOC81L*,.>$%1B$BA3Vv,O:},#^V#V,*,>^D+YU2^t>%}WGT6>M!.>$,$^k5jKm<T,>$AM%VY4Q.>,XV><%NMzMA#c,*,<^l#l)<>ie,l}F%5ek2U(U+.D^%BjfV*<+.kr^K(1h4:.>^WthNc%i8:)>6.N+tN0Z9V*,<>^%MO^E#2E>Z.3+BBf#l)M:!,,^x+UmF#Z)M+.zMa+aDN5Lm<lDZ.Dh$F#N1>N.G+AlN#Z)V.!,J<^+lP$(W},#^DNhWE>N:.M,<^V#W!Ym>a.k+jjK#9)>,*,6+1^eEI3VH:p1.Ky2tV!JlA>L.1;%p#j)K:*,>^9lVUG+M5eGI4%QnIy*(J}.3B.5AV$h(3f>9.p+ZN9MvSG(5},.C+%SWMZf>kV<KfHV0Yt!,<+k+yQU^NyeWA>6.A+WjI#d)*,3}h>^%9UUVNN;,<%9d%sdHB!OV>;+G^E3ZGw1;A>>%V$ADJHd:),*.TAEBAQU.!,,$I="),
          this);
      billingProcessor.loadOwnedPurchasesFromGoogle();
      // Runs right after construction, so the first broadcast reflects the purchase state at
      // startup.
      refreshAdStatus(getApplicationContext(), billingProcessor);
    }
  }

  @Override
  protected void attachBaseContext(Context base) {
    super.attachBaseContext(base);
    // Runs before onCreate, so classes in secondary dex files can load once onCreate starts.
    MultiDex.install(this);
  }

  @Override
  public void onTerminate() {
    super.onTerminate();
    // The processor may never have been created.
    if (billingProcessor != null) {
      billingProcessor.release();
    }
  }

  // Returns whether or not placing ads is enabled.
  // Note: ads stay disabled until the ad status has been loaded.
  public static boolean areAdsEnabled() {
    return adsEnabled && adStatusLoaded;
  }

  // Returns whether the ad status has been loaded.
  public static boolean isAdStatusLoaded() {
    return adStatusLoaded;
  }

  // Refreshes whether ads are enabled, based on the ad-removal purchase,
  // then broadcasts the new status.
  private static void refreshAdStatus(Context context, BillingProcessor billingProcessor) {
    // With no processor, the status still counts as loaded and ads are enabled.
    if (billingProcessor != null) {
      // Check if the disable ads in app is owned by querying the transactions data.
      TransactionDetails transactionDetails = RMCApp.billingProcessor.getPurchaseTransactionDetails("com.dravora.cwt.ads.disable");

      // If the in app item is not owned or not verified, enable the ads and vice versa.
      if (transactionDetails != null) {
        // Ads are disabled only when this purchase's data and signature verify against the decoded
        // key.
        adsEnabled = !AppUtils.verifyPurchase(AppUtils.decodeBase64(
            "J,+Ul.+T^QklqQ>U!.:.>#^5CM9.j.x<aGjpAml(,<3Z+ETFU*UV>;%G^Q#U!^B<P,Q}6BA$O#E.>,>BNSUlCQ+9d)>LQ^6BAA)><+U$EwY%JTHSD<k,xf.<%%lg3+QlMQ)><%d.lMCSH>Nsd+.tQ;+9^Q#W.>,<%E$4(V}!.G2+F^AHT,^o^UmBhf>1A,*>>^s#f(XV,O,,$Sz2TZ(X}N;j>^U#n)<;<d,$lZ1Az(d}k><%V,$SWn,l,},3U^DdGNE>Tv}^S#l(V},$%mNGjk:WX*N},#$C$ZXQ*,>^4$K*3I9#f.>^+9BM$V(D},$%A3,ODTIL>95x+.#^f#lpZ!.>%^fnA<:}nM+GTWK6U(1},$,$^J1o6YV*,>^p.6fVFw!)>!.d+mVp#M(6.,4mS+nlr)%+SnT$h(e:BAX,,^+S(<G^MFY3gw$MHN),<%A$V6hnU,<,;+t$F%Ve)*>W}l%HOC81L*,.>$%1B$BA3Vv,O:},#^V#V,*,>^D+YU2^t>%}WGT6>M!.>$,$^k5jKm<T,>$AM%VY4Q.>,XV><%NMzMA#c,*,<^l#l)<>ie,l}F%5ek2U(U+.D^%BjfV*<+.kr^K(1h4:.>^WthNc%i8:)>6.N+tN0Z9V*,<>^%MO^E#2E>Z.3+BBf#l)M:!,,^x+UmF#Z)M+.zMa+aDN5Lm<lDZ.Dh$F#N1>N.G+AlN#Z)V.!,J<^+lP$(W},#^DNhWE>N:.M,<^V#W!Ym>a.k+jjK#9)>,*,6+1^eEI3VH:p1.Ky2tV!JlA>L.1;%p#j)K:*,>^9lVUG+M5eGI4%QnIy*(J}.3B.5AV$h(3f>9.p+ZN9MvSG(5},.C+%SWMZf>kV<KfHV0Yt!,<+k+yQU^NyeWA>6.A+WjI#d)*,3}h>^%9UUVNN;,<%9d%sdHB!OV>;+G^E3ZGw1;A>>%V$ADJHd:),*.TAEBAQU.!,,$I="),
            transactionDetails.purchaseInfo.responseData, transactionDetails.purchaseInfo.signature);
      } else {
        adsEnabled = true;
      }

      adStatusLoaded = true;
    } else {
      adStatusLoaded = true;
      adsEnabled = true;
    }

    // Sent on every refresh, even when the status is unchanged.
    UiHelper.broadcastAction(context, "BROADCAST_ACTION_REFRESH_AD_STATUS",
        null);
  }

  // When the purchase to disable in app ads is made,
  // refresh the status of in app ads.
  @Override
  public void onProductPurchased(String productId, TransactionDetails details) {
    // Other product ids leave the ad status alone.
    if (productId.equals("com.dravora.cwt.ads.disable")) {
      refreshAdStatus(getApplicationContext(), billingProcessor);
    }
  }

  // Billing callback: refresh the status of in app ads.
  @Override
  public void onPurchaseHistoryRestored() {
    refreshAdStatus(getApplicationContext(), billingProcessor);
  }

  @Override
  public void onBillingError(int errorCode, Throwable error) {
    // Code 1 loads owned purchases again and never shows a toast; any exception from that call is only
    // printed.
    switch (errorCode) {
      case 1:
        try {
          billingProcessor.loadOwnedPurchasesFromGoogle();
        } catch (Exception e) {
          e.printStackTrace();
        }
        break;
      default:
        // With a null error, nothing is shown.
        if (error != null) {
          AppUtils.showToast(getApplicationContext(), String.format(
              getApplicationContext().getString(R.string.buy_error),
              error.getLocalizedMessage()));
        }
    }
  }

  @Override
  public void onBillingInitialized() {
    if (billingProcessor != null && billingProcessor.isInitialized()) {
      billingProcessor.loadOwnedPurchasesFromGoogle();
    }
  }
}
