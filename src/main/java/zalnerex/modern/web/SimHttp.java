package zalnerex.modern.web;

/** Records which browser started the latest navigation, so the requests that follow are taken as its. */
public final class SimHttp {

   /**
    * Volatile, so the latest mark is seen across threads.
    */
   private static volatile long activeBrowser;

   private SimHttp() {
   }

   public static void markActive(long browserId) {
      activeBrowser = browserId;
   }
}
