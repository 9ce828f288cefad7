package com.vmware.ts;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.LockSupport;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

/**
 * {@code TransferServiceImplTest} tries the service as a caller uses it.
 */
public class TransferServiceImplTest {

   private final Map<String, String> requests = new ConcurrentHashMap<String, String>();

   /**
    * Serves "hello" and a cookie, slowly on /slow, 404 on /missing.
    */
   String serve(HttpServer server) throws Exception {
      server.bind(new InetSocketAddress("127.0.0.1", 0), 0);
      server.createContext("/", exchange -> {
         String path = exchange.getRequestURI().getPath();
         this.requests.put(path, exchange.getRequestHeaders().getFirst("Authorization") + " "
               + exchange.getRequestHeaders().getFirst("Cookie") + " "
               + new String(exchange.getRequestBody().readAllBytes()));
         exchange.getResponseHeaders().add("Set-Cookie", "s=" + path);
         boolean slow = path.equals("/slow");
         exchange.sendResponseHeaders(path.equals("/missing") ? 404 : 200, slow ? 0 : 5);
         try (OutputStream out = exchange.getResponseBody()) {
            for (int i = 0; i < (slow ? 200 : 1); i++) {
               out.write("hello".getBytes());
               out.flush();
               LockSupport.parkNanos(slow ? 50000000 : 0);
            }
         }
      });
      server.start();
      return (server instanceof HttpsServer ? "https" : "http") + "://127.0.0.1:" + server.getAddress().getPort();
   }

   static TransferItem item(String name, String source, String... targets) throws Exception {
      TransferItem item = new TransferItem(name, null, null);
      item.source = new TransferEndpoint(new URL(source), null, null);
      for (String target : targets) {
         item.targets.add(new TransferEndpoint(new URL(target), null, null));
      }
      return item;
   }

   static List<String> states(TransferService service, URI session) {
      return service.getItemStates(session).stream().map(state -> state.name + " " + state.status + " "
            + state.source.url + " " + state.source.status + " "
            + state.targets.stream().map(target -> target.url + " " + target.status).toList()).toList();
   }

   static List<TransferStatus> start(TransferService service, URI session, TransferItem item) throws Exception {
      List<TransferStatus> seen = new CopyOnWriteArrayList<TransferStatus>();
      service.addSessionListener(session, (uri, states) -> seen.add(states.iterator().next().status));
      service.startTransfer(session, List.of(item));
      for (int i = 0; i < 500 && !seen.contains(TransferStatus.DONE) && !seen.contains(TransferStatus.ERROR); i++) {
         Thread.sleep(20);
      }
      return seen;
   }

   @Test
   public void sessionLifecycle() throws Exception {
      TransferService service = new TransferServiceImpl(500);
      URI plain = service.createSession(item("a", "file:/a"), item("b", "file:/b", "file:/c"));
      URI kept = service.createSession(item("a", "file:/a"));
      assertEquals(List.of("a WAITING file:/a WAITING []", "b WAITING file:/b WAITING [file:/c WAITING]"),
            states(service, plain));
      assertTrue(service.renewSession(plain) && service.updateSessionPersistentFlag(kept, true));
      Thread.sleep(700);
      assertFalse(service.renewSession(plain));
      assertTrue(service.renewSession(kept));
      service.releaseSession(kept);
      assertFalse(service.renewSession(kept));
      assertThrows(IllegalArgumentException.class, () -> service.getItemStates(kept));
   }

   @Test
   public void editItemsAndEndpoints() throws Exception {
      TransferService service = new TransferServiceImpl();
      URI session = service.createSession(item("a", "file:/a", "file:/t1"), item("b", "file:/b"));
      service.addItems(session, List.of(item("c", "file:/c"), item("b", "file:/b2")));
      service.removeItems(session, List.of("c", "none"));
      service.setItemSource(session, "a", item("x", "file:/s").source);
      service.addItemTargets(session, "a", item("x", "file:/x", "file:/t2", "file:/t3").targets);
      service.removeItemTargets(session, "a", List.of(new URL("file:/t1"), new URL("file:/t3")));
      assertEquals(List.of("a WAITING file:/s WAITING [file:/t2 WAITING]", "b WAITING file:/b2 WAITING []"),
            states(service, session));
      assertThrows(IllegalArgumentException.class, () -> service.addItemTargets(session, "c", List.of()));
   }

   @Test
   public void transferToFileAndHttp(@TempDir Path dir) throws Exception {
      String http = serve(HttpServer.create());
      TransferItem item = item("i", http + "/src", dir.toUri() + "out", http + "/put");
      item.source.username = "user";
      item.source.password = "pw";
      item.source.addCookie("c", "1", "127.0.0.1");
      new ObjectOutputStream(OutputStream.nullOutputStream()).writeObject(item.source);
      TransferService service = new TransferServiceImpl();
      URI session = service.createSession();
      assertEquals("[TRANSFERRING, DONE]", start(service, session, item).toString());
      assertEquals("hello", Files.readString(dir.resolve("out")));
      assertEquals("Basic dXNlcjpwdw== c=1 ", this.requests.get("/src"));
      assertEquals("null null hello", this.requests.get("/put"));
      TransferItemState state = service.getItemState(session, "i");
      assertEquals("2cf24dba5fb0a30e26e83b2ac5b9e29e1b161e5c1fa7425e73043362938b9824 5 200",
            state.checksum + " " + state.sizeInBytes + " " + state.source.statusCode);
      assertEquals("[DONE 5, DONE 5]",
            state.targets.stream().map(t -> t.status + " " + t.bytesTransferred).toList().toString());
      assertEquals("hello", new String(service.getItemContent(session, "i").get().readAllBytes()));
      assertEquals("Basic dXNlcjpwdw== c=1; s=/src ", this.requests.get("/src"));
   }

   @Test
   public void failedTransfers() throws Exception {
      String http = serve(HttpServer.create());
      TransferService service = new TransferServiceImpl();
      URI session = service.createSession();
      assertEquals("[TRANSFERRING, RETRYING, TRANSFERRING, RETRYING, TRANSFERRING, ERROR]",
            start(service, session, item("missing", http + "/missing")).toString());
      assertEquals(404, service.getItemState(session, "missing").source.statusCode);

      HttpsServer server = HttpsServer.create();
      KeyManagerFactory keys = KeyManagerFactory.getInstance("PKIX");
      keys.init(UntrustedCertificateExceptionTest.keyStore(), "changeit".toCharArray());
      SSLContext context = SSLContext.getInstance("TLS");
      context.init(keys.getKeyManagers(), null, null);
      server.setHttpsConfigurator(new HttpsConfigurator(context));
      session = service.createSession();
      assertEquals("[TRANSFERRING, ERROR]", start(service, session, item("untrusted", serve(server) + "/src")).toString());
      assertEquals(UntrustedCertificateExceptionTest.THUMBPRINT, ((UntrustedCertificateException) service
            .getItemState(session, "untrusted").source.error).getServerThumbprint());

      URI slow = service.createSession();
      service.startTransfer(slow, List.of(item("slow", http + "/slow")));
      TransferItemState state = service.getItemState(slow, "slow");
      while (state.source.bytesTransferred == 0) {
         Thread.sleep(20);
      }
      service.releaseSession(slow);
      Thread.sleep(300);
      assertEquals(TransferStatus.ERROR, state.status);
      assertTrue(state.source.error instanceof TransferCanceledException);
   }
}
