/*
 * Starts one local HTTP server shared by all tests, which logs each request's URI and User-Agent
 * and serves fixed pages or a page titled by its path. Each test builds its own FxBrowserView with
 * a distinct id and records the listener's calls as strings in a queue, which await drains up to
 * an expected event. The request log is static and grows across tests, so tests compare counts
 * before and after, or filter by a path that only one test uses. The dialog test also polls the FX
 * windows to find and answer the script's dialogs.
 */
package zalnerex.modern.fx;

import zalnerex.modern.web.BrowserView;

import static org.junit.jupiter.api.Assertions.*;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.*;

import javafx.application.Platform;
import javafx.embed.swing.JFXPanel;
import javafx.scene.control.*;
import javafx.scene.web.WebView;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Drives FxBrowserView through BrowserView, with pages served on 127.0.0.1. */
class FxBrowserViewTest {

   // Any other path serves a page titled by its name.
   private static final Map<String, String> PAGES = Map.of(
         "/e", "<meta name=\"ZalNerex-Error\">",
         "/d", "<script>alert('hi'); var c = confirm('sure?');"
               + " document.title = c + ' ' + prompt('name?');</script>",
         "/p", "<script>window.open('/b');</script>");
   /** Each request's path and query, then its User-Agent. */
   private static final List<String> requests = new CopyOnWriteArrayList<>();
   /**
    * Set once in serve, with the port the OS chose.
    */
   private static String base;

   /**
    * JUnit by default makes a new instance per test method, so each test starts with an empty
    * queue.
    */
   private final BlockingQueue<String> events = new LinkedBlockingQueue<>();

   @BeforeAll
   static void serve() throws Exception {
      // Port 0 lets the OS pick a free port; backlog 0 takes the system default.
      HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
      server.createContext("/", ex -> {
         String path = ex.getRequestURI().getPath();
         // An entry such as "/u?10 <agent>"; requestsFor matches on the path plus a space, so "/a"
         // does not also count "/ab".
         requests.add(ex.getRequestURI() + " " + ex.getRequestHeaders().getFirst("User-Agent"));
         // getPath drops the query, so "/u?10" serves "<title>u</title>", and "/a" serves
         // "<title>a</title>".
         byte[] body = PAGES.getOrDefault(path, "<title>" + path.substring(1) + "</title>").getBytes();
         ex.getResponseHeaders().set("Content-Type", "text/html");
         ex.sendResponseHeaders(200, body.length);
         ex.getResponseBody().write(body);
         ex.close();
      });
      server.start();
      base = "http://127.0.0.1:" + server.getAddress().getPort();
   }

   private BrowserView view(long id) throws Exception {
      BrowserView view = new FxBrowserView(id);
      // The listener records each call as its name and arguments, such as "loaded [url, false]".
      view.setListener((BrowserView.Listener) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[] {BrowserView.Listener.class},
            (proxy, call, args) -> events.add(call.getName() + " " + Arrays.toString(args))));
      return view;
   }

   /** Takes events up to the expected one, and returns all taken. */
   private List<String> await(String expected) throws InterruptedException {
      List<String> seen = new ArrayList<>();
      // e starts as "" so the first poll always runs; each polled event, the expected one
      // included, is added to seen, and a 20 second wait with nothing fails with the events seen
      // so far.
      for (String e = ""; !e.equals(expected); seen.add(e))
         assertNotNull(e = events.poll(20, TimeUnit.SECONDS), "no " + expected + " after " + seen);
      return seen;
   }

   private static long requestsFor(String path) {
      return requests.stream().filter(r -> r.startsWith(path + " ")).count();
   }

   @Test
   void load() throws Exception {
      BrowserView view = view(1);
      view.load(base + "/a");
      List<String> seen = await("loaded [" + base + "/a, false]");
      // Site data lives in a folder only this user can open.
      WebView web = (WebView) ((JFXPanel) view.component()).getScene().getRoot();
      assertEquals(PosixFilePermissions.fromString("rwx------"),
            Files.getPosixFilePermissions(web.getEngine().getUserDataDirectory().toPath()));
      assertTrue(seen.contains("locationChanged [" + base + "/a]"), seen::toString);
      // One load must give exactly one busy true and then one busy false.
      assertEquals(List.of("busyChanged [true]", "busyChanged [false]"),
            seen.stream().filter(e -> e.startsWith("busy")).toList());
      // The title can arrive after loaded, so it is awaited on its own.
      await("titleChanged [a]");
   }

   @Test
   void loadContent() throws Exception {
      int before = requests.size();
      view(2).loadContent("<title>inline</title>");
      // Inline content reports loaded with an empty URL and makes no request.
      assertTrue(await("titleChanged [inline]").contains("loaded [, false]"));
      assertEquals(before, requests.size());
   }

   @Test
   void errorPage() throws Exception {
      view(3).load(base + "/e");
      // The page /e carries the error meta tag, so loaded must report errorPage true.
      await("loaded [" + base + "/e, true]");
   }

   @Test
   void history() throws Exception {
      BrowserView view = view(4);
      List<String> seen = List.of();
      for (String page : List.of("/a", "/b", "/c")) {
         view.load(base + page);
         seen = await("loaded [" + base + page + ", false]");
      }
      // After three loads, Back is possible and Forward is not.
      assertTrue(seen.contains("historyChanged [true, false]"), seen::toString);
      view.back();
      await("loaded [" + base + "/b, false]");
      view.back();
      assertTrue(await("loaded [" + base + "/a, false]").contains("historyChanged [false, true]"));
      view.forward();
      await("loaded [" + base + "/b, false]");
      // Drains the last event of view 4, which would otherwise be polled by the assertNull below,
      // since both views share this queue.
      await("titleChanged [b]");

      int before = requests.size();
      // A fresh view has no history, so back must neither report events nor make a request.
      view(5).back();
      assertNull(events.poll(2, TimeUnit.SECONDS));
      assertEquals(before, requests.size());
   }

   @Test
   void reload() throws Exception {
      BrowserView view = view(6);
      view.load(base + "/r");
      await("loaded [" + base + "/r, false]");
      view.reload();
      await("loaded [" + base + "/r, false]");
      // Reload must fetch /r again rather than keep the first copy: two requests in all.
      assertEquals(2, requestsFor("/r"));
   }

   @Test
   void otherSchemesAreBlanked() throws Exception {
      view(7).load("file:/nothing.html");
      // A file URL is expected to end as a blank load with an empty URL, never reporting the file
      // location.
      List<String> seen = await("loaded [, false]");
      assertFalse(seen.contains("locationChanged [file:/nothing.html]"), seen::toString);
   }

   @Test
   void dialogs() throws Exception {
      view(8).load(base + "/d");
      // Answers in the script's order: alert, then confirm, whose OK gives true, then prompt,
      // giving the title "true typed".
      answer("hi", null);
      answer("sure?", null);
      answer("name?", "typed");
      await("titleChanged [true typed]");
   }

   /** Presses OK on the open Waterwolf dialog with this message, typing the text first if given. */
   private static void answer(String message, String typed) throws Exception {
      // A dialog's window can only be seen by looking, so look again until it is there.
      for (int tries = 0; tries < 200; tries++, Thread.sleep(100)) {
         // Each try searches the windows on the FX thread, and done.get waits for that search to
         // finish.
         CompletableFuture<Boolean> done = new CompletableFuture<>();
         Platform.runLater(() -> {
            for (Window w : Window.getWindows())
               if (w instanceof Stage s && "Waterwolf".equals(s.getTitle())
                     && s.getScene().getRoot().lookup(".dialog-pane") instanceof DialogPane pane
                     && message.equals(pane.getContentText())) {
                  // Only the prompt dialog has a text field.
                  if (typed != null) ((TextField) pane.lookup(".text-field")).setText(typed);
                  ((Button) pane.lookupButton(ButtonType.OK)).fire();
                  done.complete(true);
                  return;
               }
            done.complete(false);
         });
         // At most 200 tries, 100 ms apart, which is about 20 seconds before failing.
         if (done.get()) return;
      }
      fail("no dialog " + message);
   }

   @Test
   void popup() throws Exception {
      view(9).load(base + "/p");
      // window.open('/b') is expected to navigate this same view, so /b loads here with its
      // location reported.
      assertTrue(await("loaded [" + base + "/b, false]").contains("locationChanged [" + base + "/b]"));
   }

   @Test
   void hostId() throws Exception {
      // Both views load at once; the query tells their requests apart in the log.
      view(10).load(base + "/u?10");
      view(11).load(base + "/u?11");
      // Both pages are titled "u" because the query is ignored when serving.
      await("titleChanged [u]");
      await("titleChanged [u]");
      // Each view's request must carry a User-Agent ending in its own id.
      for (String id : List.of("10", "11"))
         assertTrue(requests.stream().anyMatch(r -> r.startsWith("/u?" + id + " ")
               && r.endsWith(" Waterwolf/2.9 ZalnerexHost/" + id)), requests::toString);
   }

   @Test
   void dispose() throws Exception {
      BrowserView view = view(12);
      view.load(base + "/a");
      await("titleChanged [a]");
      view.dispose();
      view.load(base + "/x");
      // The request shows the load went ahead; the events it would have made cannot be awaited.
      for (int tries = 0; tries < 400 && requestsFor("/x") == 0; tries++) Thread.sleep(50);
      // Exactly one request for /x, and no events from it afterwards.
      assertEquals(1, requestsFor("/x"));
      assertNull(events.poll(2, TimeUnit.SECONDS));
   }
}
