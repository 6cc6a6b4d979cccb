/*
 * Opens the machine's default browser through java.awt.Desktop, where the platform supports it.
 */
package com.telrovio.broadsql.desk.web;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;

/** Opens a link in the default browser of the machine BroadSQL runs on. */
public final class BrowserLauncher {

  private BrowserLauncher() {
  }

  /**
   * Opens the browser on the link.
   *
   * @return false when it cannot: a headless machine, no desktop support, or the browse failed
   */
  public static boolean open(String url) {
    try {
      if (!Desktop.isDesktopSupported() || !Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
        return false;
      }
      Desktop.getDesktop().browse(URI.create(url));
      return true;
    } catch (IOException | RuntimeException e) {
      return false;
    }
  }
}
