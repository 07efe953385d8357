/*
 * Launches MainActivity with the same MAIN and LAUNCHER intent the home screen sends, and runs it
 * through create, start and resume. It then checks three things: that the page's three JavaScript
 * interface names map to objects of the expected classes, and that RideService points at this very
 * WebView.
 */
package com.torsavex.app;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The app's start: MainActivity launched as Android's launcher would, with the page's bridges. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
  @Test
  public void launchRegistersBridgesOnTheWebView() {
    Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
    MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
    WebView wv = activity.getBridge().getWebView();
    assertTrue(shadowOf(wv).getJavascriptInterface("TorsavexAndroid") instanceof FileShare);
    assertTrue(shadowOf(wv).getJavascriptInterface("TorsavexRide") instanceof MainActivity.RideBridge);
    assertTrue(shadowOf(wv).getJavascriptInterface("TorsavexFiles") instanceof IncomingFiles);
    // assertSame compares identity, so the service must hold the activity's own WebView and not
    // merely an equal one.
    assertSame(wv, RideService.webView.get());
  }
}
