/*
 * Hosts a JavaFX WebEngine inside a Swing JFXPanel and drives it from BrowserView calls. The
 * constructor builds the panel on the EDT and queues init on the FX thread, where the engine, the
 * dialogs and the property listeners are set up. Each navigation call is posted through fx to the
 * FX thread, and each engine event goes back to the listener through swing on the EDT. The engine
 * field stays null until init runs; pending holds one action queued before then.
 */
package zalnerex.modern.fx;

import zalnerex.modern.web.BrowserView;
import zalnerex.modern.web.SimHttp;

import java.awt.Component;
import java.util.Optional;

import javafx.application.Platform;
import javafx.concurrent.Worker;
import javafx.embed.swing.JFXPanel;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.TextInputDialog;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebHistory;
import javafx.scene.web.WebView;

import javax.swing.SwingUtilities;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Waterwolf view. Routes the BrowserView calls to an embedded WebEngine,
 * executed on the FX thread, and reports back to the listener on the EDT.
 * Also wires the HTML5 dialog behaviour and stamps each instance with its
 * host id in the user agent.
 */
public final class FxBrowserView implements BrowserView {

   private final long browserId;
   private final JFXPanel panel;
   private WebEngine engine;
   private volatile Listener listener;
   private volatile Runnable pending;
   /**
    * Read and written only by the load-state listener on the FX thread, so that busyChanged fires
    * once per transition rather than on every state change.
    */
   private boolean busy;

   public FxBrowserView(long browserId) throws Exception {
      this.browserId = browserId;
      // A one-slot array lets the lambda hand the panel back, because a lambda cannot assign a
      // local variable.
      JFXPanel[] holder = new JFXPanel[1];
      Runnable create = () -> holder[0] = new JFXPanel();
      // invokeAndWait blocks until the panel exists, so the final field is set before the
      // constructor returns. Building a JFXPanel also starts the JavaFX runtime, which
      // Platform.runLater below needs.
      if (SwingUtilities.isEventDispatchThread()) create.run();
      else SwingUtilities.invokeAndWait(create);
      this.panel = holder[0];

      // Keeps the FX runtime running when no FX window is left open, since the panel lives inside
      // Swing.
      Platform.setImplicitExit(false);
      Platform.runLater(this::init);
   }

   private void init() {
      WebView view = new WebView();
      view.setContextMenuEnabled(false);
      engine = view.getEngine();
      engine.setJavaScriptEnabled(true);
      // For example, browserId 7 appends "Waterwolf/2.9 ZalnerexHost/7" to the default agent.
      engine.setUserAgent(engine.getUserAgent() + " Waterwolf/2.9 ZalnerexHost/" + browserId);

      try {
         // A fresh folder that only this user can open, so no other local user can plant or read
         // site data.
         java.io.File dataDir = java.nio.file.Files.createTempDirectory("zalnerex-waterwolf").toFile();
         engine.setUserDataDirectory(dataDir);
      } catch (Exception ignore) {
      }

      engine.setOnAlert(ev -> {
         Alert alert = new Alert(Alert.AlertType.INFORMATION, ev.getData(), ButtonType.OK);
         alert.setHeaderText(null);
         alert.setTitle("Waterwolf");
         alert.showAndWait();
      });
      engine.setConfirmHandler(message -> {
         Alert alert = new Alert(Alert.AlertType.CONFIRMATION, message, ButtonType.OK, ButtonType.CANCEL);
         alert.setHeaderText(null);
         alert.setTitle("Waterwolf");
         // Closing the dialog without pressing a button gives an empty Optional, which counts as
         // cancel.
         Optional<ButtonType> r = alert.showAndWait();
         return r.isPresent() && r.get() == ButtonType.OK;
      });
      engine.setPromptHandler(prompt -> {
         TextInputDialog dialog = new TextInputDialog(prompt.getDefaultValue());
         dialog.setHeaderText(null);
         dialog.setContentText(prompt.getMessage());
         dialog.setTitle("Waterwolf");
         // Cancelling gives null to the page's prompt call.
         return dialog.showAndWait().orElse(null);
      });
      // Popups open in the same engine.
      engine.setCreatePopupHandler(features -> engine);

      engine.locationProperty().addListener((obs, o, n) -> {
         // Blank the page for any scheme other than http, https, about or data.
         if (n != null && !n.isEmpty() && !n.startsWith("http:") && !n.startsWith("https:")
               && !n.startsWith("about:") && !n.startsWith("data:")) {
            // The blank load is posted rather than run here, so it does not start inside the
            // location change. A blocked location is never passed to the listener.
            Platform.runLater(() -> engine.loadContent("<html><body></body></html>"));
            return;
         }
         swing(l -> l.locationChanged(n));
      });
      engine.titleProperty().addListener((obs, o, n) -> swing(l -> l.titleChanged(n)));

      WebHistory history = engine.getHistory();
      history.currentIndexProperty().addListener((obs, o, n) -> fireHistory());
      history.getEntries().addListener((javafx.collections.ListChangeListener<WebHistory.Entry>) c -> fireHistory());

      engine.getLoadWorker().stateProperty().addListener((obs, o, n) -> {
         boolean isBusy = (n == Worker.State.SCHEDULED || n == Worker.State.RUNNING);
         if (isBusy != busy) {
            busy = isBusy;
            swing(l -> l.busyChanged(isBusy));
         }
         if (n == Worker.State.SUCCEEDED) {
            String url = engine.getLocation();
            boolean errorPage = isErrorPage(engine.getDocument());
            swing(l -> l.loaded(url, errorPage));
         }
      });

      panel.setScene(new Scene(view));

      // Reads and clears the single pending slot, then runs the action now that the engine exists.
      Runnable p = pending;
      pending = null;
      if (p != null) p.run();
   }

   private static boolean isErrorPage(Document doc) {
      // A missing document counts as an error page, as does any meta named zalnerex-error, matched
      // ignoring case.
      if (doc == null) return true;
      NodeList metas = doc.getElementsByTagName("meta");
      for (int i = 0; i < metas.getLength(); i++)
         if (metas.item(i) instanceof Element el && "zalnerex-error".equalsIgnoreCase(el.getAttribute("name")))
            return true;
      return false;
   }

   private void fireHistory() {
      WebHistory history = engine.getHistory();
      int idx = history.getCurrentIndex();
      int size = history.getEntries().size();
      boolean back = idx > 0;
      // With idx 1 and 3 entries, back and forward are both true. With idx -1 and no entries, both
      // are false.
      boolean forward = idx >= 0 && idx < size - 1;
      swing(l -> l.historyChanged(back, forward));
   }

   private void swing(java.util.function.Consumer<Listener> sink) {
      // The listener is read once, so the posted task keeps that instance even if setListener or
      // dispose changes the field later.
      Listener l = listener;
      if (l != null) SwingUtilities.invokeLater(() -> sink.accept(l));
   }

   private void fx(Runnable r) {
      Platform.runLater(() -> {
         // Only one pending action is held: a second call before init replaces the first.
         if (engine == null)
            pending = r;
         else
            r.run();
      });
   }

   public Component component() {
      return panel;
   }

   public void load(String url) {
      // Runs on the caller's thread before the load is queued.
      SimHttp.markActive(browserId);
      fx(() -> engine.load(url));
   }

   public void loadContent(String html) {
      fx(() -> engine.loadContent(html));
   }

   public void back() {
      SimHttp.markActive(browserId);
      fx(() -> {
         // The index is checked because WebHistory.go throws when the offset is outside the
         // history.
         if (engine.getHistory().getCurrentIndex() > 0)
            engine.getHistory().go(-1);
      });
   }

   public void forward() {
      SimHttp.markActive(browserId);
      fx(() -> {
         WebHistory h = engine.getHistory();
         if (h.getCurrentIndex() < h.getEntries().size() - 1)
            h.go(1);
      });
   }

   public void reload() {
      SimHttp.markActive(browserId);
      fx(() -> engine.reload());
   }

   public void dispose() {
      // Clearing the listener first stops any event that swing has not yet posted from reaching
      // it. Tasks already posted still deliver to the old listener.
      listener = null;
      fx(() -> engine.load(null));
   }

   public void setListener(Listener l) {
      this.listener = l;
   }
}
