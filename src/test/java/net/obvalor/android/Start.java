package net.obvalor.android;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The app's start under Robolectric: launches MainActivity and prints what shows it is up. */
@RunWith(RobolectricTestRunner.class)
public class Start {
  @Test public void start() {
    var activity = Web.start().get();
    var bridge = activity.getBridge();
    System.out.println("Bridge: " + bridge.getClass().getName() + " in " + activity.getClass().getName());
    System.out.println("Start URL: " + bridge.getAppUrl());
    var plugin = bridge.getPlugin("PlayerAudio");
    System.out.println("Plugin: " + (plugin == null ? "none" : plugin.getId() + " (" + plugin.getInstance().getClass().getName()
      + (PlayerAudioPlugin.active == plugin.getInstance() ? ", loaded" : "") + ")"));
  }
}
