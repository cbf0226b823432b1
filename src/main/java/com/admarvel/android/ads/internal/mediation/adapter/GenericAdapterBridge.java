/*
 * Loads a custom native ad adapter by class name and drives it through reflection, relaying its
 * callbacks to an AdMarvelAdapterListener. isAdapterDataValid must run first: it reads the ad's
 * XML, decodes the embedded xhtml payload and fills adapterClassName and adapterNetworkData.
 * requestAd then creates the adapter, calls its requestNativeAd with this bridge as the callback,
 * and starts a ten-second timer. The timer and the callbacks share requestPending, so whichever
 * comes first settles the request. A failure or a timeout nulls the listener and the adapter
 * instance, so later events are only logged. registerView and handleClick forward to the same
 * adapter instance.
 */
package com.admarvel.android.ads.internal.mediation.adapter;

import android.content.Context;
import android.os.Handler;
import android.view.View;

import com.admarvel.android.ads.internal.AdErrorMessages;
import com.admarvel.android.ads.internal.AdMarvelXMLElement;
import com.admarvel.android.ads.internal.AdMarvelXMLReader;
import com.admarvel.android.ads.internal.mediation.AdMarvelAdapterListener;
import com.admarvel.android.ads.internal.util.Logging;
import com.admarvel.android.ads.internal.util.StringDecoder;
import com.admarvel.android.ads.nativeads.AdMarvelNativeAd;
import com.admarvel.android.ads.omwsdkconnector.OMWCustomNativeAd;
import com.admarvel.android.ads.omwsdkconnector.OMWCustomNativeListener;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * Bridges a custom native adapter, loaded by class name through reflection, to the AdMarvel adapter listener.
 */
public class GenericAdapterBridge extends GenericAdapterBase implements OMWCustomNativeListener {

    /**
     * These names are looked up with getDeclaredMethod, so the adapter class must declare these
     * methods itself; a method it only inherits is not found.
     */
    public final String requestNativeAdMethod = "requestNativeAd";
    public final String onDestroyMethod = "onDestroy";
    public final String onPauseMethod = "onPause";
    public final String onResumeMethod = "onResume";
    public final String registerViewMethod = "registerView";
    public final String deregisterViewMethod = "deregisterView";
    public final String handleClickMethod = "handleClick";
    public final String handleImpressionMethod = "handleImpression";

    /**
     * requestAd sets this to the bridge itself. The adapter receives the bridge as a direct
     * argument, not through this field.
     */
    public OMWCustomNativeListener listener;

    public AdMarvelNativeAd nativeAd = null;
    public Context context = null;
    public AdMarvelAdapterListener adapterListener = null;
    public String adapterClassName = null;
    public String adapterNetworkData = null;
    /**
     * Created in requestAd and nulled on failure or timeout. registerView and handleClick do
     * nothing while it is null.
     */
    public Object adapterInstance = null;
    /**
     * True from requestAd until a receive, a failure or the timeout clears it. The timer reports a
     * failure only while it is still true.
     */
    public boolean requestPending = false;
    public Class<?> adapterClass = null;


    public GenericAdapterBridge(Context context, AdMarvelNativeAd nativeAd, AdMarvelAdapterListener adapterListener) {
        super();
        this.context = context;
        this.nativeAd = nativeAd;
        this.adapterListener = adapterListener;
    }

    @Override
    public Object createAdapterInstance() {
        Object instance = null;
        if (adapterClassName != null) {
            try {
                Class<?> c = Class.forName(adapterClassName);
                instance = c.newInstance();
            } catch (InstantiationException e) {

            } catch (IllegalAccessException e) {

            } catch (ClassNotFoundException e) {
            }
        }
        return instance;
    }

    public void registerView(View view) {
        Logging.log("AdMarvelNativeGenericAdapterBridge : registerView");
        try {
            if (adapterInstance != null) {
                // Loads the class lazily when requestAd has not cached it. This runs only once
                // adapterInstance exists, so adapterClassName is already set.
                if (adapterClass == null) {
                    adapterClass = Class.forName(adapterClassName);
                }

                Object[] parameters = new Object[1];
                parameters[0] = view;
                Class[] paramTypes = new Class[1];
                paramTypes[0] = View.class;

                // Expects registerView(View) exactly. Reflection errors are caught and dropped,
                // including exceptions thrown by the adapter itself, so the view then simply goes
                // unregistered.
                Method adapterMethod = adapterClass.getDeclaredMethod(registerViewMethod, paramTypes);
                adapterMethod.invoke(adapterInstance, parameters);


            }
        } catch (ClassNotFoundException e) {

        } catch (NoSuchMethodException e) {

        } catch (IllegalAccessException e) {

        } catch (InvocationTargetException e) {

        }
    }

    /**
     * Returns true only when the decoded element carries both className and adnetworkData and
     * neither is empty. A parse error, a missing root or a missing element all lead to false.
     */
    public boolean isAdapterDataValid() {
        boolean isValid = false;

        if (nativeAd != null) {
            try {
                AdMarvelXMLReader readerXML = new AdMarvelXMLReader();
                readerXML.parseXMLString(nativeAd.getXml());
                AdMarvelXMLElement rootElement = readerXML.getParsedXMLData();
                if (rootElement == null) {
                    return false;
                }

                // Only the first xhtml child is used. Its text content is itself an encoded XML
                // document.
                if (rootElement.getChildren().containsKey("xhtml")) {
                    ArrayList<AdMarvelXMLElement> xhtml = (ArrayList<AdMarvelXMLElement>) rootElement.getChildren()
                            .get("xhtml");
                    if (xhtml != null) {
                        AdMarvelXMLElement xhtmlElement = (AdMarvelXMLElement) xhtml.get(0);
                        if (xhtmlElement != null) {
                            String xhtmlString = xhtmlElement.getData();

                            StringDecoder decoder = new StringDecoder();
                            String descriptionDecodedString = decoder.decode(xhtmlString);

                            // The same reader parses the decoded text. The attributes of the
                            // resulting root carry className and adnetworkData.
                            readerXML.parseXMLString(descriptionDecodedString);
                            AdMarvelXMLElement decoderElement = readerXML.getParsedXMLData();


                            adapterClassName = decoderElement.getAttributes().get("className");
                            adapterNetworkData = decoderElement.getAttributes().get("adnetworkData");
                            // For example, className="" makes the data invalid even when
                            // adnetworkData is set.
                            if (adapterClassName != null && !"".equals(adapterClassName) && adapterNetworkData != null && !"".equals(adapterNetworkData)) {
                                isValid = true;
                            }

                        }
                    }
                }


            } catch (SAXException e) {

            } catch (IOException e) {
            } catch (ParserConfigurationException e) {
            } catch (NullPointerException e) {
            }
        }

        return isValid;
    }

    /**
     * Depends on isAdapterDataValid having filled adapterClassName and adapterNetworkData. Without
     * them the else branch reports a failure at once through onNativeAdFailedToReceived.
     */
    public void requestAd() {
        try {
            adapterInstance = createAdapterInstance();
            if (adapterInstance != null && context != null && adapterNetworkData != null) {
                Map<String, String> targetParams = new HashMap<String, String>();
                // Falls back to an empty map when the ad has no targeting parameters, so the
                // adapter never receives null here.
                if (nativeAd != null && nativeAd.getTargetParams() != null) {
                    targetParams = nativeAd.getTargetParams();
                }
                Map<String, String> networkData = parseNetworkData(adapterNetworkData);
                // Set before the adapter is called, so that a callback made synchronously from
                // within requestNativeAd can clear it.
                requestPending = true;
                listener = this;

                Object[] parameters = new Object[4];
                parameters[0] = context;
                parameters[1] = this;
                parameters[2] = networkData;
                parameters[3] = targetParams;

                // Builds the signature from the argument types, giving requestNativeAd(Context,
                // OMWCustomNativeListener, Map, Map). The Context test comes first and the bridge
                // matches the listener interface, so each of the four slots gets exactly one type.
                Class[] paramTypes = new Class[parameters.length];
                for (int i = 0; i < parameters.length; i++) {
                    Object parameter = parameters[i];
                    if (parameter instanceof Context) {
                        paramTypes[i] = Context.class;
                    } else if (parameter instanceof OMWCustomNativeListener) {
                        paramTypes[i] = OMWCustomNativeListener.class;
                    } else if (parameter instanceof Map) {
                        paramTypes[i] = Map.class;
                    }
                }

                // The timer starts before the reflective call. If the method is missing or the
                // adapter throws, requestPending stays true and the timer still reports a failure
                // after ten seconds.
                startRequestTimer();

                // Always reloads the class here, replacing any value cached by registerView or
                // handleClick.
                adapterClass = Class.forName(adapterClassName);
                Method adapterMethod = adapterClass.getDeclaredMethod(requestNativeAdMethod, paramTypes);
                adapterMethod.invoke(adapterInstance, parameters);

            } else {
                String logString = "requestGenericAdapterAd CustomAdapterClassName: " + adapterClassName
                        + "  CustomAdapterNetworkData:" + adapterNetworkData;
                Logging.log(logString);
                onNativeAdFailedToReceived(304);
            }

        } catch (Throwable throwable) {
            // Rethrows any error, checked or not, without wrapping it, so the caller sees the
            // original exception type.
            throw rethrowUnchecked(throwable);
        }

    }

    public void handleClick() {
        Logging.log("AdMarvelNativeGenericAdapterBridge : handleClick");
        try {
            if (adapterInstance != null) {
                if (adapterClass == null) {
                    adapterClass = Class.forName(adapterClassName);
                }

                // handleClick takes no arguments, so the signature array and the argument array
                // are both empty.
                Object[] parameters = new Object[0];
                Class[] paramTypes = new Class[0];

                Method adapterMethod = adapterClass.getDeclaredMethod(handleClickMethod, paramTypes);
                adapterMethod.invoke(adapterInstance, parameters);


            }
        } catch (ClassNotFoundException e) {

        } catch (NoSuchMethodException e) {

        } catch (IllegalAccessException e) {

        } catch (InvocationTargetException e) {

        }
    }


    /**
     * Posts one check 10000 ms ahead on a Handler bound to the calling thread's Looper, so the
     * caller must be on a thread that has one. If nothing has cleared requestPending by then, it
     * reports 205 and drops the listener and the adapter instance.
     */
    public void startRequestTimer() {
        Logging.log("AdMarvelNativeGenericAdapterBridge : checkIsRequestTimerExpired");
        final Handler checkIsRequestTimerExpiredHandler = new Handler();
        checkIsRequestTimerExpiredHandler.postDelayed(new Runnable() {

            @Override
            public void run() {
                if (requestPending) {
                    requestPending = false;
                    if (adapterListener != null) {
                        Logging.log("AdMarvelNativeGenericAdapterBridge : Request Time Expired");
                        adapterListener.onFailedToReceiveAd(205, AdErrorMessages.getErrorReason(205));
                        adapterListener = null;
                        adapterInstance = null;
                    } else {
                        Logging.log("AdMarvelNativeGenericAdapterBridge : Request Time Expired - No listener found");
                    }
                }
                checkIsRequestTimerExpiredHandler.removeCallbacks(this);
            }
        }, 10000);
    }


    /**
     * Forwards the click with an empty string. Separately, whenever the ad and the context exist,
     * it fires the ad's "open" custom-event pixels, whether or not a listener remains.
     */
    @Override
    public void onNativeAdClicked() {
        if (adapterListener != null) {

            Logging.log("AdMarvelNativeGenericAdapterBridge : onNativeAdClicked");
            adapterListener.onClickAd("");
        } else {
            Logging.log("AdMarvelNativeGenericAdapterBridge : onNativeAdClicked - No listener found");
        }
        if (nativeAd != null && context != null) {
            nativeAd.firePixelOfCustomAdEvents("open", context, null);
        }

    }

    /**
     * The listener receives 205 for every errorCode, including the 304 sent by requestAd. Clearing
     * requestPending first keeps the timer from reporting a second failure.
     */
    @Override
    public void onNativeAdFailedToReceived(int errorCode) {
        requestPending = false;
        if (adapterListener != null) {
            Logging.log("AdMarvelNativeGenericAdapterBridge : onNativeAdFailedToReceived");
            adapterListener.onFailedToReceiveAd(205, AdErrorMessages.getErrorReason(205));
            // With the listener and the instance nulled, later callbacks only log, and
            // registerView and handleClick do nothing.
            adapterListener = null;
            adapterInstance = null;
        } else {
            Logging.log("AdMarvelNativeGenericAdapterBridge : onNativeAdFailedToReceived - No listener found");
        }
    }

    @Override
    public void onNativeAdReceived(OMWCustomNativeAd nativeAd) {
        // Clearing requestPending stops the timer from reporting a failure. Unlike the failure
        // path, this keeps the listener and the adapter, so later clicks and view registration
        // still work.
        requestPending = false;
        if (adapterListener != null) {
            Logging.log("AdMarvelNativeGenericAdapterBridge : onNativeAdReceived");
            adapterListener.onReceiveNativeAd(nativeAd);
        } else {
            Logging.log("AdMarvelNativeGenericAdapterBridge : onNativeAdReceived - No listener found");

        }
    }

    // Rethrows checked exceptions without declaring them.
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable throwable) throws T {
        // The cast to T is unchecked and erased, so the original throwable propagates unchanged.
        // Nothing is ever returned; the return type only lets callers write throw
        // rethrowUnchecked(...).
        throw (T) throwable;
    }
}
