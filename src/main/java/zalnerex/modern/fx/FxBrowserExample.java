/*
 * Opens a Swing window with a toolbar of Back, Forward, Reload and an address field above the
 * view's component, then loads the first argument or, without one, an inline page. The window and
 * listener are built on the Swing thread before any load call is made. Each listener callback
 * prints one line and updates the toolbar: the address text, the frame title, the button states
 * and a wait cursor while busy. Closing the window disposes the view and then ends the program
 * through the FX thread.
 */
package zalnerex.modern.fx;

import zalnerex.modern.web.BrowserView;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javafx.application.Platform;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;

/**
 * Plays the host: shows an FxBrowserView under an address field and Back, Forward and Reload
 * buttons, and prints every event the view reports, one line each.
 */
public final class FxBrowserExample {

   public static void main(String[] args) throws Exception {
      FxBrowserView view = new FxBrowserView(1);
      // invokeAndWait blocks until show has returned, so the view already has its listener when
      // load or loadContent below starts reporting events.
      SwingUtilities.invokeAndWait(() -> show(view));
      if (args.length > 0)
         view.load(args[0]);
      else
         view.loadContent("<html><head><title>FxBrowserExample</title></head>"
               + "<body><p>Give a URL as the first argument to load it.</p></body></html>");
   }

   private static void show(FxBrowserView view) {
      JFrame frame = new JFrame("FxBrowserExample");
      JTextField address = new JTextField();
      JButton back = new JButton("Back");
      JButton forward = new JButton("Forward");
      JButton reload = new JButton("Reload");
      // Both buttons start off and are only turned on by historyChanged, since a fresh view has no
      // history to move through.
      back.setEnabled(false);
      forward.setEnabled(false);
      // Pressing Enter loads the field's text exactly as typed; nothing here adds a scheme or
      // checks it.
      address.addActionListener(e -> view.load(address.getText()));
      back.addActionListener(e -> view.back());
      forward.addActionListener(e -> view.forward());
      reload.addActionListener(e -> view.reload());

      JToolBar bar = new JToolBar();
      bar.add(back);
      bar.add(forward);
      bar.add(reload);
      bar.add(address);
      frame.add(bar, BorderLayout.NORTH);
      frame.add(view.component(), BorderLayout.CENTER);

      view.setListener(new BrowserView.Listener() {
         public void locationChanged(String url) {
            System.out.println("location " + url);
            address.setText(url);
         }

         public void titleChanged(String title) {
            System.out.println("title " + title);
            frame.setTitle(title);
         }

         public void historyChanged(boolean canBack, boolean canForward) {
            System.out.println("history back=" + canBack + " forward=" + canForward);
            back.setEnabled(canBack);
            forward.setEnabled(canForward);
         }

         public void busyChanged(boolean busy) {
            System.out.println("busy " + busy);
            // Busy shows the wait cursor over the whole frame, and the default cursor comes back
            // when busy ends.
            frame.setCursor(Cursor.getPredefinedCursor(busy ? Cursor.WAIT_CURSOR : Cursor.DEFAULT_CURSOR));
         }

         public void loaded(String url, boolean errorPage) {
            System.out.println("loaded " + url + " error=" + errorPage);
         }
      });

      // DISPOSE_ON_CLOSE lets windowClosed below run, so the view is disposed before the program
      // exits.
      frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
      frame.addWindowListener(new WindowAdapter() {
         @Override
         public void windowClosed(WindowEvent e) {
            view.dispose();
            // The FX runtime is kept alive on purpose, so the program ends itself; queued behind
            // the view's own blank load.
            Platform.runLater(() -> System.exit(0));
         }
      });
      frame.setSize(1000, 700);
      frame.setVisible(true);
   }
}
