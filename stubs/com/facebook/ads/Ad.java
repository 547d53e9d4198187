/*
 * Stand-in for Facebook Audience Network's Ad (com.facebook.android:audience-network-sdk, not
 * served): the type the ad listeners receive. Only the members the app calls.
 */
package com.facebook.ads;

public interface Ad {
}
