package net.obvalor.android;

import android.content.pm.PackageInfo;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import java.security.Security;

import net.obvalor.standin.AndroidKeyStoreProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * The app's start on this machine: Robolectric plays Android and launches MainActivity, with the
 * host's parts that Robolectric lacks, and this prints what shows the app is up.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
  @Test public void start() {
    var activity = launch().get();
    var bridge = activity.getBridge();
    System.out.println("Bridge: " + bridge.getClass().getName() + " in " + activity.getClass().getName());
    System.out.println("Start URL: " + bridge.getAppUrl());
    var plugin = bridge.getPlugin("PlayerAudio");
    System.out.println("Plugin: " + (plugin == null ? "none" : plugin.getId() + " (" + plugin.getInstance().getClass().getName()
      + (PlayerAudioPlugin.active == plugin.getInstance() ? ", loaded" : "") + ")"));
  }

  /** Launches MainActivity with a WebView provider, no service workers and the device's keystore. */
  static ActivityController<MainActivity> launch() {
    if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(new AndroidKeyStoreProvider());
    var webView = new PackageInfo();
    webView.packageName = "com.android.webview";
    webView.versionName = "140.0.0.0";
    ShadowWebView.setCurrentWebViewPackage(webView);
    return Robolectric.buildActivity(MainActivity.class).setup();
  }

  /** No WebView provider here, so service workers have no controller: this one takes the client. */
  @Implements(ServiceWorkerController.class)
  public static final class NoServiceWorkers {
    @Implementation protected static ServiceWorkerController getInstance() {
      return new ServiceWorkerController() {
        @Override public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return null; }
        @Override public void setServiceWorkerClient(ServiceWorkerClient client) {}
      };
    }
  }
}
