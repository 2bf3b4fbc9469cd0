/*
 * Hands any URL with a registered deeplink handler to that handler and consumes the navigation;
 * other URLs get WebViewClient's default behaviour.
 */
package com.obnomex.p4p;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import deeplink.DeeplinkHandler;
import deeplink.DeeplinkRegistry;

public class UrlOverrideClient extends WebViewClient {

   @Override
   public boolean shouldOverrideUrlLoading(WebView view, String url) {
      DeeplinkHandler handler = DeeplinkRegistry.findHandler(url);
      if(handler != null) {
         handler.handle(url);
         return true;
      } else {
         return super.shouldOverrideUrlLoading(view, url);
      }
   }
}
