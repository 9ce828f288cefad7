package com.vmware.ts;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * {@code TransferServiceImplTest} tries the service as a caller uses it.
 */
public class TransferServiceImplTest {

   static TransferItem item(String name, String source, String... targets) throws Exception {
      TransferItem item = new TransferItem(name, null, null);
      item.source = new TransferEndpoint(new URL(source), null, null);
      for (String target : targets) {
         item.targets.add(new TransferEndpoint(new URL(target), null, null));
      }
      return item;
   }

   static List<String> names(TransferService service, URI session) {
      List<String> names = new ArrayList<String>();
      for (TransferItemState state : service.getItemStates(session)) {
         names.add(state.name);
      }
      return names;
   }

   @Test
   public void sessionLifecycle() throws Exception {
      TransferService service = new TransferServiceImpl(200);
      URI plain = service.createSession(item("a", "file:/a"), item("b", "file:/b", "file:/c"));
      URI kept = service.createSession(item("a", "file:/a"));
      assertTrue(plain.toString().startsWith("urn:uuid:"));
      assertEquals(List.of("a", "b"), names(service, plain));
      TransferItemState b = service.getItemState(plain, "b");
      assertEquals(TransferStatus.WAITING, b.status);
      assertEquals("file:/b", b.source.url.toString());
      assertEquals("file:/c", b.targets.iterator().next().url.toString());
      assertTrue(service.renewSession(plain));
      assertTrue(service.updateSessionPersistentFlag(kept, true));
      Thread.sleep(300);
      assertFalse(service.renewSession(plain));
      assertThrows(IllegalArgumentException.class, () -> service.getItemStates(plain));
      assertEquals(List.of("a"), names(service, kept));
      service.releaseSession(kept);
      assertFalse(service.renewSession(kept));
      assertThrows(IllegalArgumentException.class, () -> service.getItemStates(kept));
   }

   @Test
   public void editItemsAndEndpoints() throws Exception {
      TransferService service = new TransferServiceImpl();
      TransferItem a = item("a", "file:/a", "file:/t1");
      URI session = service.createSession(a, item("b", "file:/b"));
      service.addItems(session, List.of(item("c", "file:/c"), item("b", "file:/b2")));
      service.removeItems(session, List.of("c", "none"));
      assertEquals(List.of("a", "b"), names(service, session));
      assertEquals("file:/b2", service.getItemState(session, "b").source.url.toString());
      assertNull(service.getItemState(session, "c"));
      service.setItemSource(session, "a", new TransferEndpoint(new URL("file:/s"), null, null));
      service.addItemTargets(session, "a", item("x", "file:/x", "file:/t2", "file:/t3").targets);
      service.removeItemTargets(session, "a", List.of(new URL("file:/t1"), new URL("file:/t3")));
      TransferItemState state = service.getItemState(session, "a");
      assertEquals("file:/s", state.source.url.toString());
      assertEquals(1, state.targets.size());
      TransferEndpointState target = state.targets.iterator().next();
      assertEquals("file:/t2", target.url.toString());
      assertEquals(TransferStatus.WAITING, target.status);
      assertThrows(IllegalArgumentException.class, () -> service.addItemTargets(session, "none", List.of()));
   }
}
