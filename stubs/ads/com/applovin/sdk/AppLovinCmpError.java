// Stand-in for the AppLovin MAX SDK (not served here): only the members AdsManager calls.
package com.applovin.sdk;

/** The consent flow error type; the stand-in never reports one. */
public class AppLovinCmpError {
}
