/*
 * Static handler list with buy first, then redeem; findHandler returns the first handler whose
 * prefix starts the link, or null.
 */
package deeplink;

import java.util.ArrayList;

public abstract class DeeplinkRegistry {
  private static ArrayList handlers;

  static {
    handlers = new ArrayList();
    handlers.add(new BuyDeeplinkHandler());
    handlers.add(new RedeemDeeplinkHandler());
  }

  public static DeeplinkHandler findHandler(String uri) {
    synchronized (handlers) {
      for (int i = 0; i < handlers.size(); i++) {
        if (uri.startsWith(((DeeplinkHandler) handlers.get(i)).prefix)) {
          return ((DeeplinkHandler) handlers.get(i));
        }
      }

      return null;
    }
  }
}
