/*
 * Event object that carries a billing setup response code in its one public field.
 */
package com.alvavex.svenbenny.billing.events;

/**
 * The billing manager finished initialising; mResponscode is the billing response code
 * (0 means ready).
 */
public class BillingManagerInitCompleteEvent {

    public int mResponscode;
}
