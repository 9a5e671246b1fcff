// Stand-in for the Play Billing library.
package com.android.billingclient.api;

public class BillingResult {
    private final int code;

    BillingResult(int code) { this.code = code; }
    public int getResponseCode() { return code; }
}
