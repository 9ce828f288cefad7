package com.vmware.ts;

import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Future;

/**
 * {@code TransferServiceImpl} is the {@code TransferService} that keeps its
 * sessions in memory.
 */
public class TransferServiceImpl implements TransferService {

   private final Map<URI, Session> sessions = new ConcurrentHashMap<URI, Session>();

   private final long sessionLeaseMillis;

   /**
    * Creates {@code TransferServiceImpl} whose sessions have a lease of 30
    * minutes.
    */
   public TransferServiceImpl() {
      this(30 * 60 * 1000L);
   }

   /**
    * Creates {@code TransferServiceImpl} with the specified session lease.
    *
    * @param sessionLeaseMillis
    *           how long a session lives after its creation or last renewal.
    */
   public TransferServiceImpl(long sessionLeaseMillis) {
      this.sessionLeaseMillis = sessionLeaseMillis;
   }

   @Override
   public URI createSession(Collection<TransferItem> items) {
      Session session = new Session(URI.create("urn:uuid:" + UUID.randomUUID()));
      addItems(session, items);
      this.sessions.put(session.uri, session);
      return session.uri;
   }

   @Override
   public URI createSession(TransferItem... items) {
      return createSession(Arrays.asList(items));
   }

   @Override
   public void releaseSession(URI sessionUri) {
      this.sessions.remove(sessionUri);
   }

   @Override
   public boolean renewSession(URI sessionUri) {
      Session session = find(sessionUri);
      if (session != null) {
         session.renew();
      }
      return session != null;
   }

   @Override
   public boolean updateSessionPersistentFlag(URI sessionUri, boolean persist) {
      Session session = find(sessionUri);
      if (session != null) {
         session.renew();
         session.persistent = persist;
      }
      return session != null;
   }

   @Override
   public TransferItemState getItemState(URI sessionUri, String name) {
      Session session = get(sessionUri);
      synchronized (session) {
         Item item = session.items.get(name);
         return item == null ? null : item.state;
      }
   }

   @Override
   public Collection<TransferItemState> getItemStates(URI sessionUri) {
      return get(sessionUri).states();
   }

   @Override
   public void addItems(URI sessionUri, Collection<TransferItem> items) {
      addItems(get(sessionUri), items);
   }

   @Override
   public void startTransfer(URI sessionUri, Collection<TransferItem> items) {
      throw new UnsupportedOperationException();
   }

   @Override
   public void removeItems(URI sessionUri, Collection<String> names) {
      Session session = get(sessionUri);
      synchronized (session) {
         session.items.keySet().removeAll(names);
      }
   }

   @Override
   public void setItemSource(URI sessionUri, String name, TransferEndpoint source) {
      Session session = get(sessionUri);
      synchronized (session) {
         item(session, name).setSource(source);
      }
   }

   @Override
   public void addItemTargets(URI sessionUri, String name, Collection<TransferEndpoint> target) {
      Session session = get(sessionUri);
      synchronized (session) {
         item(session, name).addTargets(target);
      }
   }

   @Override
   public void removeItemTargets(URI sessionUri, String name, Collection<URL> targetUrls) {
      Session session = get(sessionUri);
      Set<String> urls = new HashSet<String>();
      for (URL url : targetUrls) {
         urls.add(String.valueOf(url));
      }
      synchronized (session) {
         Item item = item(session, name);
         for (int i = item.targets.size() - 1; i >= 0; i--) {
            if (urls.contains(String.valueOf(item.targets.get(i).url))) {
               item.targets.remove(i);
               item.targetStates.remove(i);
            }
         }
      }
   }

   @Override
   public Future<InputStream> getItemContent(URI sessionUri, String name) {
      throw new UnsupportedOperationException();
   }

   @Override
   public void setImageIdentifier(URI sessionUri, UUID imageId) {
      get(sessionUri).imageId = imageId;
   }

   @Override
   public void addSessionListener(URI sessionUri, TransferSessionListener listener) {
      get(sessionUri).listeners.add(listener);
   }

   /**
    * Finds a live session, releasing it first when its lease has run out.
    */
   private Session find(URI sessionUri) {
      Session session = this.sessions.get(sessionUri);
      if (session != null && !session.persistent && session.expires < System.currentTimeMillis()) {
         releaseSession(sessionUri);
         return null;
      }
      return session;
   }

   private Session get(URI sessionUri) {
      Session session = find(sessionUri);
      if (session == null) {
         throw new IllegalArgumentException("No such session: " + sessionUri);
      }
      return session;
   }

   private static Item item(Session session, String name) {
      Item item = session.items.get(name);
      if (item == null) {
         throw new IllegalArgumentException("No such item in " + session.uri + ": " + name);
      }
      return item;
   }

   private void addItems(Session session, Collection<TransferItem> items) {
      synchronized (session) {
         for (TransferItem item : items) {
            session.items.put(item.name, new Item(session, item));
         }
      }
   }

   private static TransferEndpointState waiting(TransferEndpoint endpoint) {
      TransferEndpointState state = new TransferEndpointState();
      state.url = endpoint == null ? null : endpoint.url;
      state.status = TransferStatus.WAITING;
      return state;
   }

   /**
    * {@code Session} holds a session's items, listeners and lease.
    */
   private final class Session {

      private final URI uri;

      private final Map<String, Item> items = new LinkedHashMap<String, Item>();

      private final List<TransferSessionListener> listeners = new CopyOnWriteArrayList<TransferSessionListener>();

      private volatile long expires;

      private volatile boolean persistent;

      private volatile UUID imageId;

      Session(URI uri) {
         this.uri = uri;
         renew();
      }

      void renew() {
         this.expires = System.currentTimeMillis() + TransferServiceImpl.this.sessionLeaseMillis;
      }

      synchronized List<TransferItemState> states() {
         List<TransferItemState> states = new ArrayList<TransferItemState>();
         for (Item item : this.items.values()) {
            states.add(item.state);
         }
         return states;
      }
   }

   /**
    * {@code Item} is a session's copy of a {@code TransferItem} with its
    * state.
    */
   private final class Item {

      private final Session session;

      private final TransferItemState state = new TransferItemState();

      private final Long maximumSizeInBytes;

      private final boolean sized;

      private final List<TransferEndpoint> targets = new ArrayList<TransferEndpoint>();

      private final List<TransferEndpointState> targetStates = new CopyOnWriteArrayList<TransferEndpointState>();

      private TransferEndpoint source;

      Item(Session session, TransferItem item) {
         this.session = session;
         this.maximumSizeInBytes = item.maximumSizeInBytes;
         this.sized = item.sizeInBytes != null;
         this.state.name = item.name;
         this.state.type = item.type;
         this.state.sizeInBytes = item.sizeInBytes;
         this.state.status = TransferStatus.WAITING;
         this.state.targets = this.targetStates;
         setSource(item.source);
         addTargets(item.targets);
      }

      void setSource(TransferEndpoint source) {
         this.source = source == null ? null : source.clone();
         this.state.source = waiting(this.source);
      }

      void addTargets(Collection<TransferEndpoint> targets) {
         for (TransferEndpoint target : targets) {
            this.targets.add(target.clone());
            this.targetStates.add(waiting(target));
         }
      }
   }
}
