/*
 * Connects an ad whose response names a custom adapter class to that class through reflection, and
 * relays the adapter's banner callbacks to an AdMarvelAdapterListener. loadAdData must run first.
 * It parses the ad XML, decodes the first xhtml payload and stores its className and adnetworkData
 * attributes. requestAd then creates the adapter and invokes requestBannerAd with the context,
 * this bridge, the parsed network data and the ad's target params. It also starts a 10-second
 * timeout, which reports failure unless a received or failed callback clears requestPending first.
 * Context, ad and listener are held weakly, so every use re-reads and null-checks them.
 */
package com.admarvel.android.ads.internal.mediation.adapter;

import android.content.Context;
import android.os.Handler;
import android.view.View;

import com.admarvel.android.ads.AdMarvelAd;
import com.admarvel.android.ads.internal.AdErrorMessages;
import com.admarvel.android.ads.internal.AdMarvelXMLElement;
import com.admarvel.android.ads.internal.AdMarvelXMLReader;
import com.admarvel.android.ads.internal.mediation.AdMarvelAdapterListener;
import com.admarvel.android.ads.internal.util.Logging;
import com.admarvel.android.ads.internal.util.StringDecoder;
import com.admarvel.android.ads.omwsdkconnector.OMWCustomBannerListener;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONException;
import org.xml.sax.SAXException;

/**
 * 
 * AdMarvelBannerGenericAdapterBridge class interacts with the Specific
 * mediation network listener for Banners
 * 
 */
public class BannerAdapterBridge extends com.admarvel.android.ads.internal.mediation.adapter.GenericAdapterBase implements OMWCustomBannerListener {

	public WeakReference<AdMarvelAd> adRef = null;
	public WeakReference<Context> contextRef = null;
	public WeakReference<AdMarvelAdapterListener> listenerRef = null;

	/**
	 * Set by loadAdData from the decoded ad response; both stay null until then, so calling
	 * requestAd before loadAdData takes the failure path.
	 */
	public String customAdapterClassName = null;
	public String customAdapterNetworkData = null;
	/**
	 * Created by requestAd and reset to null after a failure or timeout, after which pause, resume
	 * and destroy do nothing.
	 */
	public Object adapterInstance = null;

	/**
	 * Method names looked up reflectively on the adapter class; the request method must take
	 * exactly (Context, OMWCustomBannerListener, Map, Map), and the other three take no arguments.
	 */
	public final String requestMethodName = "requestBannerAd";
	public final String destroyMethodName = "onDestroy";
	public final String pauseMethodName = "onPause";
	public final String resumeMethodName = "onResume";

	public Class<?> adapterClass = null;

	/**
	 * True from just before the request is invoked until the first received or failed callback or
	 * the timeout; the timeout acts only while it is true.
	 */
	public boolean requestPending = false;

	/**
	* AdMarvelBannerGenericAdapterBridge instance
	* 
	* @param context
	*            Context instance
	* @param ad
	*            AdMarvelAd instance
	* @param adapterListener
	*            AdMarvelAdapterListener interface
	* 
	*/
	public BannerAdapterBridge(Context context, AdMarvelAd ad, AdMarvelAdapterListener adapterListener) {
		contextRef = new WeakReference<Context>(context);
		adRef = new WeakReference<AdMarvelAd>(ad);
		listenerRef = new WeakReference<AdMarvelAdapterListener>(adapterListener);
	}

	/**
	* Creates the adapter instance
	*/
	@Override
	public Object createAdapterInstance() {
		if (customAdapterClassName != null) {
			try {
				// Loads the class without initializing it and requires it to declare
				// requestBannerAd itself, since getDeclaredMethod ignores inherited methods,
				// before calling its no-argument constructor; any failure yields null.
				Class<?> candidateClass = Class.forName(customAdapterClassName, false, getClass().getClassLoader());
				candidateClass.getDeclaredMethod(requestMethodName, Context.class, OMWCustomBannerListener.class, Map.class, Map.class);
				return candidateClass.newInstance();
			} catch (InstantiationException | IllegalAccessException | ClassNotFoundException | NoSuchMethodException e) {
			}
		}

		return null;
	}

	/**
	* loads custom adapter details returned for this ad
	*/
	public boolean loadAdData() {

		AdMarvelAd ad = adRef != null ? adRef.get() : null;

		boolean isValidData = false;
		if (ad != null) {
			try {
				AdMarvelXMLReader adMarvelXMLReader = new AdMarvelXMLReader();
				adMarvelXMLReader.parseXMLString(ad.getXml());
				AdMarvelXMLElement parsedData = adMarvelXMLReader.getParsedXMLData();

				if (parsedData == null)
					return false;

				// Only the first xhtml child is read; its text is decoded and parsed again, and
				// the attributes come from the root of that inner document, with a null result
				// throwing into the catch below.
				if (parsedData.getChildren().containsKey("xhtml")) {
					AdMarvelXMLElement adMarvelXhtmlElement = parsedData.getChildren().get("xhtml").get(0);
					if (adMarvelXhtmlElement != null) {
						String adResponse = adMarvelXhtmlElement.getData();
						StringDecoder decoder = new StringDecoder();
						adResponse = decoder.decode(adResponse);
						adMarvelXMLReader.parseXMLString(adResponse);
						parsedData = adMarvelXMLReader.getParsedXMLData();
						customAdapterClassName = parsedData.getAttributes().get("className");
						customAdapterNetworkData = parsedData.getAttributes().get("adnetworkData");
						// Both attributes must be present and non-empty for the data to count as
						// valid.
						if (customAdapterClassName != null && !"".equals(customAdapterClassName) && customAdapterNetworkData != null && !"".equals(customAdapterNetworkData))
							isValidData = true;
					}
				}
			} catch (SAXException | IOException | ParserConfigurationException | NullPointerException saxE) {
			}
		}
		return isValidData;
	}

	/**
	* requests the custom adapter ad
	*/
	public void requestAd() throws JSONException, ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InvocationTargetException {

		// A new adapter is created on every call; null means the class is unknown or lacks the
		// required request method.
		adapterInstance = createAdapterInstance();
		Context context = contextRef != null ? contextRef.get() : null;
		if (adapterInstance != null && context != null && customAdapterNetworkData != null) {

			// Get the Target Params passed by Developer
			//
			Map<String, Object> targetParams = new HashMap<String, Object>();
			AdMarvelAd ad = adRef != null ? adRef.get() : null;

			if (ad != null && ad.getTargetParams() != null) {
				targetParams = ad.getTargetParams();
			}

			// Invalid adnetworkData JSON throws JSONException to the caller before any timeout is
			// scheduled.
			Map<String, String> networkData = parseNetworkData(customAdapterNetworkData);
			Object[] parameters = new Object[] { context, this, networkData, targetParams };
			// Parameter types for the lookup, testing Context first; this bridge matches the
			// listener check, so the array becomes {Context, OMWCustomBannerListener, Map, Map}.
			Class[] classes = new Class[parameters.length];
			int i = 0;
			while (i < parameters.length) {
				if (parameters[i] instanceof Context)
					classes[i] = Context.class;
				else if (parameters[i] instanceof OMWCustomBannerListener)
					classes[i] = OMWCustomBannerListener.class;
				else if (parameters[i] instanceof Map)
					classes[i] = Map.class;
				i++;
			}

			// Set before the timeout is scheduled and the adapter is invoked, so a callback that
			// arrives during invoke can clear it.
			requestPending = true;

			// If the invoke below throws, requestPending stays true and this timeout later reports
			// the failure to the listener.
			scheduleRequestTimeout();

			adapterClass = Class.forName(customAdapterClassName);
			adapterClass.getDeclaredMethod(requestMethodName, classes).invoke(adapterInstance, parameters);
			return;
		}

		Logging.log("requestGenericAdapterAd CustomAdapterClassName: " + customAdapterClassName + "  CustomAdapterNetworkData:" + customAdapterNetworkData);
		// The 304 is not passed on; onBannerAdFailedToLoad always reports code 205.
		onBannerAdFailedToLoad(304);
	}

	/**
	 * Method for destroying the custom adapter
	 */
	public void destroyAdapter() {
		try {
			if (adapterInstance != null) {
				// Loads the class only if requestAd did not cache it; every reflection error is
				// ignored, so a missing onDestroy is silent.
				if (null == adapterClass)
					adapterClass = Class.forName(customAdapterClassName);
				Object[] parameters = new Object[] {};
				Class[] classes = new Class[] {};
				adapterClass.getDeclaredMethod(destroyMethodName, classes).invoke(adapterInstance, parameters);
			}
		} catch (ClassNotFoundException e) {
		} catch (NoSuchMethodException e) {
		} catch (IllegalAccessException e) {
		} catch (InvocationTargetException e) {
		}
	}

	/**
	 * Method for pausing the custom adapter
	 */
	public void pauseAdapter() {
		try {
			if (adapterInstance != null) {
				if (null == adapterClass)
					adapterClass = Class.forName(customAdapterClassName);
				Object[] parameters = new Object[] {};
				Class[] classes = new Class[] {};
				adapterClass.getDeclaredMethod(pauseMethodName, classes).invoke(adapterInstance, parameters);
			}
		} catch (ClassNotFoundException e) {
		} catch (NoSuchMethodException e) {
		} catch (IllegalAccessException e) {
		} catch (InvocationTargetException e) {
		}
	}

	/**
	 * Method for resuming the custom adapter
	 */
	public void resumeAdapter() {
		try {
			if (adapterInstance != null) {
				if (null == adapterClass)
					adapterClass = Class.forName(customAdapterClassName);
				Object[] parameters = new Object[] {};
				Class[] classes = new Class[] {};
				adapterClass.getDeclaredMethod(resumeMethodName, classes).invoke(adapterInstance, parameters);
			}
		} catch (ClassNotFoundException e) {
		} catch (NoSuchMethodException e) {
		} catch (IllegalAccessException e) {
		} catch (InvocationTargetException e) {
		}
	}

	public void scheduleRequestTimeout() {
		// new Handler() binds to the calling thread's Looper, so this must run on a thread that
		// has one; the runnable fires 10000 ms later.
		final Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// A received or failed callback clears the flag first, which turns this run into a
				// no-op.
				if (requestPending) {
					requestPending = false;

					AdMarvelAdapterListener listener = listenerRef != null ? listenerRef.get() : null;

					if (listener != null) {
						Logging.log("AdMarvelBannerGenericAdapterBridge : Request Time Expired");
						listener.onFailedToReceiveAd(205, AdErrorMessages.getErrorMessage(205));
						// Dropping the listener and adapter makes later callbacks only log and
						// makes the lifecycle methods do nothing.
						listenerRef = null;
						adapterInstance = null;
					} else {
						Logging.log("AdMarvelBannerGenericAdapterBridge : Request Time Expired - No listener found");
					}
				}

				handler.removeCallbacks(this);
			}
		}, 10000);
	}

	@Override
	public void onBannerAdClicked() {
		AdMarvelAdapterListener listener = listenerRef != null ? listenerRef.get() : null;

		if (listener != null) {
			Logging.log("AdMarvelBannerGenericAdapterBridge : onBannerAdClicked");
			listener.onClickAd("");
		} else {
			Logging.log("AdMarvelBannerGenericAdapterBridge : onBannerAdClicked - No listener found");
		}

		// Link tracking for onClick
		//
		AdMarvelAd ad = adRef != null ? adRef.get() : null;
		Context context = contextRef != null ? contextRef.get() : null;

		// The open pixel fires even when no listener is left, as long as the ad and context are
		// still alive.
		if (ad != null && context != null) {
			ad.firePixelOfCustomAdEvents("open", context, null);
		}
	}

	@Override
	public void onBannerAdClosed() {
		AdMarvelAdapterListener listener = listenerRef != null ? listenerRef.get() : null;

		if (listener != null) {
			Logging.log("AdMarvelBannerGenericAdapterBridge : onBannerAdClosed");
			listener.onClose();
		} else {
			Logging.log("AdMarvelBannerGenericAdapterBridge : onBannerAdClosed - No listener found");
		}

	}

	/**
	 * Expand events are not forwarded to the listener.
	 */
	@Override
	public void onBannerAdExpand() {

	}

	@Override
	public void onBannerAdFailedToLoad(int errorCode) {
		requestPending = false;
		AdMarvelAdapterListener listener = listenerRef != null ? listenerRef.get() : null;

		if (listener != null) {
			Logging.log("AdMarvelBannerGenericAdapterBridge : onBannerAdFailedToLoad");
			// The adapter's errorCode is not forwarded; the listener always gets code 205 and its
			// message.
			listener.onFailedToReceiveAd(205, AdErrorMessages.getErrorMessage(205));
			listenerRef = null;
			adapterInstance = null;
		} else {
			Logging.log("AdMarvelBannerGenericAdapterBridge : onBannerAdFailedToLoad - No listener found");
		}

	}

	@Override
	public void onBannerAdReceived(View view) {
		// Unlike failure, success keeps the listener and adapter, so later click, close and
		// lifecycle calls still reach them.
		requestPending = false;
		AdMarvelAdapterListener listener = listenerRef != null ? listenerRef.get() : null;

		if (listener != null) {
			Logging.log("AdMarvelBannerGenericAdapterBridge : onBannerAdReceived");
			listener.onReceiveAd(view);
		} else {
			Logging.log("AdMarvelBannerGenericAdapterBridge : onBannerAdReceived - No listener found");
		}

	}

}
