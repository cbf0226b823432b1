/*
 * Reads a custom adapter class name and its network data out of the ad response, creates that
 * adapter reflectively, asks it to load and later to display, and forwards its callbacks to an
 * InterstitialAdapterListener. The ad's isRewardInterstitial flag picks one of two contracts
 * throughout. One is requestRewardInterstitialAd with an extra user-id String, followed by
 * displayRewardInterstitial. The other is requestInterstitialAd followed by displayInterstitial.
 * Calls go loadAdData, requestAd, then displayAd, and a 10-second timeout reports failure if
 * neither a received nor a failed callback arrives first. Context, ad and listener are plain
 * references, and a failure or timeout drops the listener and adapter.
 */
package com.admarvel.android.ads.internal.mediation.adapter;

import android.content.Context;
import android.os.Handler;

import com.admarvel.android.ads.AdMarvelAd;
import com.admarvel.android.ads.AdMarvelUtils;
import com.admarvel.android.ads.internal.AdErrorMessages;
import com.admarvel.android.ads.internal.AdMarvelXMLElement;
import com.admarvel.android.ads.internal.AdMarvelXMLReader;
import com.admarvel.android.ads.internal.mediation.InterstitialAdapterListener;
import com.admarvel.android.ads.internal.util.Logging;
import com.admarvel.android.ads.internal.util.StringDecoder;
import com.admarvel.android.ads.omwsdkconnector.OMWCustomInterstitialListener;
import com.admarvel.android.ads.omwsdkconnector.OMWCustomRewardInterstitialListener;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONException;
import org.xml.sax.SAXException;

/**
 * 
 * AdMarvelInterstitalGenericAdapterBridge class interacts with the Specific
 * mediation network listener for Interstitial
 * 
 */
public class InterstitialAdapterBridge extends GenericAdapterBase implements OMWCustomInterstitialListener, OMWCustomRewardInterstitialListener {

	/**
	 * Strong references despite the names; of these three only the listener is ever reset, to null
	 * after a failure or timeout.
	 */
	public AdMarvelAd adRef = null;
	public Context contextRef = null;
	public InterstitialAdapterListener listener = null;

	/**
	 * Filled by loadAdData; requestAd without them takes the failure path.
	 */
	public String customAdapterClassName = null;
	public String customAdapterNetworkData = null;
	public Object adapterInstance = null;

	/**
	 * Reflective method names; the request methods take (Context, listener, Map, Map), the reward
	 * one with a trailing String, and the display methods take no arguments.
	 */
	public final String requestMethodName = "requestInterstitialAd";
	public final String requestRewardMethodName = "requestRewardInterstitialAd";
	public final String destroyMethodName = "onDestroy";
	public final String pauseMethodName = "onPause";
	public final String resumeMethodName = "onResume";
	public final String displayMethodName = "displayInterstitial";
	public final String displayRewardMethodName = "displayRewardInterstitial";

	public Class<?> adapterClass = null;

	/**
	 * True from just before the request is invoked until a received or failed callback or the
	 * timeout; the timeout acts only while it is true.
	 */
	public boolean requestPending = false;

	/**
	 * Set to this bridge by requestAd on the matching non-reward or reward path.
	 */
	public OMWCustomInterstitialListener interstitialListener;
	public OMWCustomRewardInterstitialListener rewardInterstitialListener;

	/**
	 * Instantiates a new ad marvel interstitial generic adapter bridge.
	 * 
	 * @param context
	 *            Context instance
	 * @param ad
	 *            AdMarvelAd instance
	 * @param adapterListener
	 *            InterstitialAdapterListener interface
	 */
	public InterstitialAdapterBridge(Context context, AdMarvelAd ad, InterstitialAdapterListener adapterListener) {
		super();
		this.contextRef = context;
		this.adRef = ad;
		this.listener = adapterListener;
	}

	@Override
	public Object createAdapterInstance() {
		if (customAdapterClassName != null) {
			try {
				// Loads without initializing, then requires the class itself to declare the
				// request method for the ad's type before calling its no-argument constructor;
				// getDeclaredMethod ignores inherited methods, and any failure yields null.
				Class<?> candidateClass = Class.forName(customAdapterClassName, false, getClass().getClassLoader());
				if (adRef != null && adRef.isRewardInterstitial())
					candidateClass.getDeclaredMethod(requestRewardMethodName, Context.class, OMWCustomRewardInterstitialListener.class, Map.class, Map.class, String.class);
				else
					candidateClass.getDeclaredMethod(requestMethodName, Context.class, OMWCustomInterstitialListener.class, Map.class, Map.class);
				return candidateClass.newInstance();
			} catch (InstantiationException | IllegalAccessException | ClassNotFoundException | NoSuchMethodException e) {
			}
		}

		return null;
	}

	/**
	 * Loads the ad marvel interstitial ad Data
	 * 
	 * 
	 */
	public boolean loadAdData() {

		Logging.log("AdMarvelInterstitalGenericAdapterBridge : loadGenericAdapterAdData");
		boolean isValidData = false;
		if (null != adRef) {
			try {
				AdMarvelXMLReader adMarvelXMLReader = new AdMarvelXMLReader();
				adMarvelXMLReader.parseXMLString(adRef.getXml());
				AdMarvelXMLElement parsedData = adMarvelXMLReader.getParsedXMLData();
				if (null == parsedData)
					return false;
				// Only the first xhtml child is read; its text is decoded and parsed again, and
				// the adapter attributes come from the root of that inner document, with a null
				// result throwing inside the try so the method returns false.
				if (parsedData.getChildren().containsKey("xhtml")) {
					AdMarvelXMLElement adMarvelXhtmlElement = parsedData.getChildren().get("xhtml").get(0);
					if (null != adMarvelXhtmlElement) {
						String adResponse = adMarvelXhtmlElement.getData();
						StringDecoder decoder = new StringDecoder();
						adResponse = decoder.decode(adResponse);
						adMarvelXMLReader.parseXMLString(adResponse);
						parsedData = adMarvelXMLReader.getParsedXMLData();
						customAdapterClassName = parsedData.getAttributes().get("className");
						customAdapterNetworkData = parsedData.getAttributes().get("adnetworkData");
						// Both attributes must be non-empty for the data to count as valid.
						if (null != customAdapterClassName && !"".equals(customAdapterClassName) && null != customAdapterNetworkData && !"".equals(customAdapterNetworkData))
							isValidData = true;
					}
				}
			} catch (SAXException | IOException | ParserConfigurationException | NullPointerException saxE) {
			}
		}
		return isValidData;
	}

	/**
	 * Request ad for the Interstitial
	 */
	public void requestAd() throws JSONException, ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InvocationTargetException {
		Logging.log("AdMarvelInterstitalGenericAdapterBridge : requestGenericAdapterAd");
		// A new adapter is created on each call; a null adapter, missing context or missing
		// network data all route to the failure callback.
		adapterInstance = createAdapterInstance();
		if (adapterInstance != null && contextRef != null && customAdapterNetworkData != null) {

			// Get the Target Params passed by Developer
			//
			Map<String, Object> targetParams = new HashMap<String, Object>();

			if (null != adRef && adRef.getTargetParams() != null) {
				targetParams = adRef.getTargetParams();
			}
			// Invalid network-data JSON throws JSONException to the caller before any timeout is
			// scheduled.
			Map<String, String> networkData = parseNetworkData(customAdapterNetworkData);
			Object[] parameters;
			Class[] classes;
			int i = 0;
			int size = 0;

			if (adRef != null && adRef.isRewardInterstitial()) {
				// The user id is passed as the reward id, or an empty string when none is set.
				String rewardId = "";
				if (AdMarvelUtils.getUserId() != null) {
					rewardId = AdMarvelUtils.getUserId();
				}
				rewardInterstitialListener = this;
				parameters = new Object[] { contextRef, this, networkData, targetParams, rewardId };
				classes = new Class[parameters.length];
				size = parameters.length;
				i = 0;
				// This bridge implements both listener interfaces, so the reward check decides its
				// type; the array becomes {Context, OMWCustomRewardInterstitialListener, Map, Map,
				// String}.
				while (i < size) {
					if (parameters[i] instanceof Context)
						classes[i] = Context.class;
					else if (parameters[i] instanceof OMWCustomRewardInterstitialListener)
						classes[i] = OMWCustomRewardInterstitialListener.class;
					else if (parameters[i] instanceof Map)
						classes[i] = Map.class;
					else if (parameters[i] instanceof String)
						classes[i] = String.class;
					i++;
				}

				// Set before the timeout and the invoke, so a callback during invoke can clear it;
				// if invoke throws, the flag stays set and the timeout later reports failure.
				requestPending = true;

				scheduleRequestTimeout();

				adapterClass = Class.forName(customAdapterClassName);
				adapterClass.getDeclaredMethod(requestRewardMethodName, classes).invoke(adapterInstance, parameters);
			} else {
				interstitialListener = this;
				parameters = new Object[] { contextRef, this, networkData, targetParams };
				classes = new Class[parameters.length];
				size = parameters.length;
				i = 0;
				// Yields {Context, OMWCustomInterstitialListener, Map, Map}, matching the
				// non-reward signature checked in createAdapterInstance.
				while (i < size) {
					if (parameters[i] instanceof Context)
						classes[i] = Context.class;
					else if (parameters[i] instanceof OMWCustomInterstitialListener)
						classes[i] = OMWCustomInterstitialListener.class;
					else if (parameters[i] instanceof Map)
						classes[i] = Map.class;
					i++;
				}

				requestPending = true;

				scheduleRequestTimeout();

				adapterClass = Class.forName(customAdapterClassName);
				adapterClass.getDeclaredMethod(requestMethodName, classes).invoke(adapterInstance, parameters);
			}
		} else {
			Logging.log("requestGenericAdapterAd CustomAdapterClassName: " + customAdapterClassName + "  CustomAdapterNetworkData:" + customAdapterNetworkData);
			// The 304 is not passed on; the failure callback always reports code 205.
			onInterstitialAdFailedToReceieve(304);
		}
	}

	/**
	 * Method for displaying the custom adapter ad
	 * 
	 * @return true, if successful
	 */
	public boolean displayAd() {
		Logging.log("AdMarvelInterstitalGenericAdapterBridge : displayInterstitial");

		try {

			// The reward flag is read again here, so it must match the one used at request time
			// for the matching display method to be found.
			if (adRef != null && adRef.isRewardInterstitial()) {
				if (adapterInstance != null) {
					if (null == adapterClass)
						adapterClass = Class.forName(customAdapterClassName);
					Object[] parameters = new Object[] {};
					Class[] classes = new Class[] {};
					adapterClass.getDeclaredMethod(displayRewardMethodName, classes).invoke(adapterInstance, parameters);
					return true;
				}
			} else {
				if (adapterInstance != null) {
					if (null == adapterClass)
						adapterClass = Class.forName(customAdapterClassName);
					Object[] parameters = new Object[] {};
					Class[] classes = new Class[] {};
					adapterClass.getDeclaredMethod(displayMethodName, classes).invoke(adapterInstance, parameters);
					return true;
				}
			}
		} catch (ClassNotFoundException e) {
		} catch (NoSuchMethodException e) {
		} catch (IllegalAccessException e) {
		} catch (InvocationTargetException e) {
		}
		// Reached when there is no adapter or on any reflection error, including an exception
		// thrown by the adapter's display method.
		return false;
	}

	public void scheduleRequestTimeout() {
		// new Handler() binds to the calling thread's Looper, so requestAd must run on a thread
		// that has one; the check runs 10000 ms later.
		final Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (requestPending) {
					requestPending = false;
					if (listener != null) {
						Logging.log("AdMarvelInterstitalGenericAdapterBridge : Request Time Expired");
						// The listener gets the ad's SDK network and the ad when the ad is known,
						// otherwise nulls, always with code 205.
						if (null != adRef)
							listener.onFailedToReceiveInterstitialAd(adRef.getSdkAdNetwork(), null, 205, 
									AdErrorMessages.getErrorMessage(205), adRef);
						else
							listener.onFailedToReceiveInterstitialAd(null, null, 205, 
									AdErrorMessages.getErrorMessage(205), null);
						// Dropping the listener and adapter makes later callbacks only log and
						// makes displayAd return false.
						listener = null;
						adapterInstance = null;
					} else {
						Logging.log("AdMarvelInterstitalGenericAdapterBridge : Request Time Expired - No listener found");
					}
				}
				handler.removeCallbacks(this);
			}
		}, 10000);
	}

	@Override
	public void onInterstitialAdClicked() {
		if (listener != null) {
			Logging.log("AdMarvelInterstitalGenericAdapterBridge : onInterstitialAdClicked");
			listener.onClickInterstitialAd("");
		} else {
			Logging.log("AdMarvelInterstitalGenericAdapterBridge : onInterstitialAdClicked - No listener found");
		}
		// Link tracking for onClick
		//
		if (null != adRef && null != contextRef)
			adRef.firePixelOfCustomAdEvents("open", contextRef, null);

	}

	@Override
	public void onInterstitialAdClosed() {
		if (listener != null) {
			Logging.log("AdMarvelInterstitalGenericAdapterBridge : onInterstitialAdClosed");
			listener.onCloseInterstitialAd();
		} else {
			Logging.log("AdMarvelInterstitalGenericAdapterBridge : onInterstitialAdClosed - No listener found");
		}

	}

	@Override
	public void onInterstitialAdDisplayed() {
		if (listener != null) {
			Logging.log("AdMarvelInterstitalGenericAdapterBridge : onInterstitialAdDisplayed");
			listener.onInterstitialDisplayed();
		} else {
			Logging.log("AdMarvelInterstitalGenericAdapterBridge : onInterstitialAdDisplayed - No listener found");
		}

	}

	@Override
	public void onInterstitialAdFailedToReceieve(int errorCode) {
		// Clears the flag so the timeout will not report a second failure; errorCode is not
		// forwarded, and the listener always gets 205.
		requestPending = false;
		if (listener != null) {
			Logging.log("AdMarvelInterstitalGenericAdapterBridge : onInterstitialAdFailedToReceieve");
			if (null != adRef)
				listener.onFailedToReceiveInterstitialAd(adRef.getSdkAdNetwork(), null, 205, 
						AdErrorMessages.getErrorMessage(205), adRef);
			else
				listener.onFailedToReceiveInterstitialAd(null, null, 205, 
						AdErrorMessages.getErrorMessage(205), null);
			listener = null;
			adapterInstance = null;
		} else {
			Logging.log("AdMarvelInterstitalGenericAdapterBridge : onInterstitialAdFailedToReceieve - No listener found");
		}

	}

	@Override
	public void onInterstitialAdReceieved() {
		// Success keeps the listener and adapter, so displayAd and the later display, click, close
		// and reward callbacks still work.
		requestPending = false;
		if (listener != null) {
			Logging.log("AdMarvelInterstitalGenericAdapterBridge : onInterstitialAdReceieved");
			if (null != adRef)
				listener.onReceiveInterstitialAd(adRef.getSdkAdNetwork(), null, adRef);
			else
				listener.onReceiveInterstitialAd(null, null, null);
		} else {
			Logging.log("AdMarvelInterstitalGenericAdapterBridge : onInterstitialAdReceieved - No listener found");
		}

	}

	@Override
	public void onReward(boolean grantReward, String reward, int rewardAmount) {
		// Only the grant flag is forwarded; the reward name and amount are replaced by the fixed
		// string complete.
		if (listener != null) {
			Logging.log("AdMarvelInterstitalGenericAdapterBridge : onReward");
			if (null != adRef)
				listener.onReward(grantReward, adRef.getSdkAdNetwork(), "complete");
			else
				listener.onReward(grantReward, null, "complete");
		} else {
			Logging.log("AdMarvelInterstitalGenericAdapterBridge : onReward - No listener found");
		}
	}

}
