package zalnerex.modern.web;

import java.awt.Component;

/** A browser control that a host embeds as a Swing component and drives through these calls. */
public interface BrowserView {

   Component component();

   void load(String url);

   void loadContent(String html);

   void back();

   void forward();

   void reload();

   void dispose();

   /**
    * A single listener; its calls come on the Swing thread.
    */
   void setListener(Listener l);

   /** What the view reports back to its host, on the Swing thread. */
   interface Listener {

      void locationChanged(String url);

      void titleChanged(String title);

      /**
       * Whether back() and forward() each have an entry to go to.
       */
      void historyChanged(boolean back, boolean forward);

      void busyChanged(boolean busy);

      void loaded(String url, boolean errorPage);
   }
}
