package com.alvavex.svenbenny.whitelabelapplication.events

/**
 * Asks the main activity to show the subscription offer.
 */
class SubscriptionPopupEvent
