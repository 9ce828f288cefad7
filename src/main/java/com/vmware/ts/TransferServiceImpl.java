package com.vmware.ts;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Date;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * {@code TransferServiceImpl} is the {@code TransferService} that keeps its
 * sessions in memory and runs their transfers on daemon worker threads.
 */
public class TransferServiceImpl implements TransferService {

   private static final int BUFFER_SIZE = 64 * 1024;

   private static final int MAX_ATTEMPTS = 3;

   private final Map<URI, Session> sessions = new ConcurrentHashMap<URI, Session>();

   private final long sessionLeaseMillis;

   private final ExecutorService workers = Executors.newCachedThreadPool(runnable -> {
      Thread thread = new Thread(runnable);
      thread.setDaemon(true);
      return thread;
   });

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
      Session session = this.sessions.remove(sessionUri);
      if (session != null) {
         remove(session, session.items.keySet());
      }
   }

   @Override
   public boolean renewSession(URI sessionUri) {
      Session session = find(sessionUri);
      return session != null && session.renew();
   }

   @Override
   public boolean updateSessionPersistentFlag(URI sessionUri, boolean persist) {
      Session session = find(sessionUri);
      if (session != null) {
         session.persistent = persist;
      }
      return session != null && session.renew();
   }

   @Override
   public TransferItemState getItemState(URI sessionUri, String name) {
      return get(sessionUri).states().stream().filter(state -> state.name.equals(name)).findFirst().orElse(null);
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
      Session session = get(sessionUri);
      for (TransferItem item : items) {
         synchronized (session) {
            this.workers.execute(session.items.computeIfAbsent(item.name, name -> new Item(session, item)));
         }
      }
   }

   @Override
   public void removeItems(URI sessionUri, Collection<String> names) {
      remove(get(sessionUri), names);
   }

   @Override
   public void setItemSource(URI sessionUri, String name, TransferEndpoint source) {
      item(get(sessionUri), name).setSource(source);
   }

   @Override
   public void addItemTargets(URI sessionUri, String name, Collection<TransferEndpoint> target) {
      item(get(sessionUri), name).addTargets(target);
   }

   @Override
   public void removeItemTargets(URI sessionUri, String name, Collection<URL> targetUrls) {
      Session session = get(sessionUri);
      synchronized (session) {
         Item item = item(session, name);
         for (int i = item.targets.size() - 1; i >= 0; i--) {
            String url = String.valueOf(item.targets.get(i).url);
            if (targetUrls.stream().map(String::valueOf).anyMatch(url::equals)) {
               item.targets.remove(i);
               item.targetStates.remove(i);
            }
         }
      }
   }

   @Override
   public Future<InputStream> getItemContent(URI sessionUri, String name) {
      TransferEndpoint source = item(get(sessionUri), name).source;
      return this.workers.submit(() -> open(source, new TransferEndpointState(), false).getInputStream());
   }

   @Override
   public void setImageIdentifier(URI sessionUri, UUID imageId) {
      get(sessionUri).imageId = imageId;
   }

   @Override
   public void addSessionListener(URI sessionUri, TransferSessionListener listener) {
      get(sessionUri).listeners.add(listener);
   }

   /** Finds a live session, releasing it when its lease has run out. */
   private Session find(URI sessionUri) {
      Session session = this.sessions.get(sessionUri);
      if (session != null && !session.persistent && session.expires < System.currentTimeMillis()) {
         releaseSession(sessionUri);
         return null;
      }
      return session;
   }

   private Session get(URI sessionUri) {
      return Optional.ofNullable(find(sessionUri))
            .orElseThrow(() -> new IllegalArgumentException("No such session: " + sessionUri));
   }

   private static Item item(Session session, String name) {
      synchronized (session) {
         Item item = session.items.get(name);
         if (item == null) {
            throw new IllegalArgumentException("No such item in " + session.uri + ": " + name);
         }
         return item;
      }
   }

   private static void remove(Session session, Collection<String> names) {
      synchronized (session) {
         for (String name : List.copyOf(names)) {
            Item item = session.items.remove(name);
            if (item != null) {
               item.canceled = true;
            }
         }
      }
   }

   private void addItems(Session session, Collection<TransferItem> items) {
      synchronized (session) {
         for (TransferItem item : items) {
            session.items.put(item.name, new Item(session, item));
         }
      }
   }

   /** Opens a status-checked GET or a connected, streamed PUT. */
   private static URLConnection open(TransferEndpoint endpoint, TransferEndpointState state, boolean put)
         throws Exception {
      URLConnection connection = endpoint.url.openConnection();
      ChainKeeper keeper = null;
      if (connection instanceof HttpsURLConnection) {
         keeper = new ChainKeeper();
         SSLContext context = SSLContext.getInstance("TLS");
         context.init(null, new TrustManager[] { keeper }, null);
         ((HttpsURLConnection) connection).setSSLSocketFactory(context.getSocketFactory());
      }
      if (put) {
         ((HttpURLConnection) connection).setRequestMethod("PUT");
         connection.setDoOutput(true);
         ((HttpURLConnection) connection).setChunkedStreamingMode(BUFFER_SIZE);
      }
      if (endpoint.username != null) {
         String credentials = endpoint.username + ":" + (endpoint.password == null ? "" : endpoint.password);
         connection.setRequestProperty("Authorization",
               "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
      }
      List<String> cookies = new ArrayList<String>();
      String host = endpoint.url.getHost().toLowerCase();
      for (TransferEndpoint.Cookie cookie : endpoint.cookies) {
         String domain = cookie.domain == null ? host : cookie.domain.replaceFirst("^\\.", "").toLowerCase();
         if ((host.equals(domain) || host.endsWith("." + domain))
               && (cookie.path == null || endpoint.url.getPath().startsWith(cookie.path))
               && (cookie.expires == null || cookie.expires.after(new Date()))
               && (!cookie.secure || keeper != null)) {
            cookies.add(cookie.name + "=" + cookie.value);
         }
      }
      if (!cookies.isEmpty()) {
         connection.setRequestProperty("Cookie", String.join("; ", cookies));
      }
      try {
         if (put) {
            connection.connect();
         } else {
            check(connection, endpoint, state);
         }
      } catch (SSLException e) {
         if (keeper == null || keeper.chain == null) {
            throw e;
         }
         throw new UntrustedCertificateException(e, keeper.chain);
      }
      return connection;
   }

   /** Keeps the response's status and cookies; fails on an error status. */
   private static void check(URLConnection connection, TransferEndpoint endpoint, TransferEndpointState state)
         throws IOException {
      if (!(connection instanceof HttpURLConnection)) {
         return;
      }
      state.statusCode = ((HttpURLConnection) connection).getResponseCode();
      for (int i = 1; connection.getHeaderFieldKey(i) != null; i++) {
         if (connection.getHeaderFieldKey(i).equalsIgnoreCase("Set-Cookie")) {
            for (HttpCookie set : HttpCookie.parse(connection.getHeaderField(i))) {
               endpoint.cookies.removeIf(cookie -> cookie.name.equals(set.getName()));
               endpoint.cookies.add(new TransferEndpoint.Cookie(set.getName(), set.getValue(),
                     set.getDomain() == null ? endpoint.url.getHost() : set.getDomain(), set.getPath(),
                     set.getMaxAge() < 0 ? null : new Date(System.currentTimeMillis() + set.getMaxAge() * 1000),
                     set.getSecure()));
            }
         }
      }
      if (state.statusCode >= 400) {
         throw new IOException("HTTP status " + state.statusCode + " from " + connection.getURL());
      }
   }

   private static TransferEndpointState waiting(TransferEndpoint endpoint) {
      TransferEndpointState state = new TransferEndpointState();
      state.url = endpoint == null ? null : endpoint.url;
      state.status = TransferStatus.WAITING;
      return state;
   }

   /**
    * {@code ChainKeeper} is the default trust manager, keeping the server
    * chain that it refuses.
    */
   private static final class ChainKeeper implements X509TrustManager {

      private final X509TrustManager trust;

      private X509Certificate[] chain;

      ChainKeeper() throws Exception {
         TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
         factory.init((KeyStore) null);
         this.trust = (X509TrustManager) factory.getTrustManagers()[0];
      }

      @Override
      public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
         this.trust.checkClientTrusted(chain, authType);
      }

      @Override
      public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
         try {
            this.trust.checkServerTrusted(chain, authType);
         } catch (CertificateException e) {
            this.chain = chain;
            throw e;
         }
      }

      @Override
      public X509Certificate[] getAcceptedIssuers() {
         return this.trust.getAcceptedIssuers();
      }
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

      private UUID imageId;

      Session(URI uri) {
         this.uri = uri;
         renew();
      }

      boolean renew() {
         this.expires = System.currentTimeMillis() + TransferServiceImpl.this.sessionLeaseMillis;
         return true;
      }

      synchronized List<TransferItemState> states() {
         return this.items.values().stream().map(item -> item.state).toList();
      }
   }

   /**
    * {@code Item} is a session's copy of a {@code TransferItem} with its
    * state.
    */
   private final class Item implements Runnable {

      private final Session session;

      private final TransferItemState state = new TransferItemState();

      private final Long maximumSizeInBytes;

      private final List<TransferEndpoint> targets = new ArrayList<TransferEndpoint>();

      private final List<TransferEndpointState> targetStates = new CopyOnWriteArrayList<TransferEndpointState>();

      private TransferEndpoint source;

      private volatile boolean canceled;

      private TransferEndpointState current;

      Item(Session session, TransferItem item) {
         this.session = session;
         this.maximumSizeInBytes = item.maximumSizeInBytes;
         this.state.name = item.name;
         this.state.type = item.type;
         this.state.sizeInBytes = item.sizeInBytes;
         this.state.status = TransferStatus.WAITING;
         this.state.targets = this.targetStates;
         setSource(item.source);
         addTargets(item.targets);
      }

      void setSource(TransferEndpoint source) {
         synchronized (this.session) {
            this.source = source == null ? null : source.clone();
            this.state.source = waiting(this.source);
         }
      }

      void addTargets(Collection<TransferEndpoint> targets) {
         synchronized (this.session) {
            for (TransferEndpoint target : targets) {
               this.targets.add(target.clone());
               this.targetStates.add(waiting(target));
            }
         }
      }

      @Override
      public void run() {
         for (int attempt = 1;; attempt++) {
            TransferEndpoint source;
            List<TransferEndpoint> targets;
            List<TransferEndpointState> states;
            synchronized (this.session) {
               source = this.source;
               targets = new ArrayList<TransferEndpoint>(this.targets);
               states = new ArrayList<TransferEndpointState>(this.targetStates);
               states.add(0, this.state.source);
            }
            set(states, TransferStatus.TRANSFERRING, null);
            update(TransferStatus.TRANSFERRING);
            try {
               copy(source, targets, states);
               set(states, TransferStatus.DONE, null);
               update(TransferStatus.DONE);
               return;
            } catch (Exception e) {
               if (this.canceled) {
                  set(states, TransferStatus.ERROR, new TransferCanceledException());
                  update(TransferStatus.ERROR);
                  return;
               }
               set(states, TransferStatus.WAITING, null);
               this.current.status = TransferStatus.ERROR;
               this.current.error = e;
               if (attempt == MAX_ATTEMPTS || e instanceof UntrustedCertificateException) {
                  update(TransferStatus.ERROR);
                  return;
               }
               update(TransferStatus.RETRYING);
            }
         }
      }

      private void copy(TransferEndpoint source, List<TransferEndpoint> targets, List<TransferEndpointState> states)
            throws Exception {
         TransferEndpointState read = states.get(0);
         this.current = read;
         read.bytesTransferred = 0;
         URLConnection input = open(source, read, false);
         MessageDigest digest = MessageDigest.getInstance("SHA-256");
         List<OutputStream> outputs = new ArrayList<OutputStream>();
         List<HttpURLConnection> puts = new ArrayList<HttpURLConnection>();
         try (InputStream in = input.getInputStream()) {
            long length = input.getContentLengthLong();
            read.sizeInBytes = length < 0 ? null : length;
            if (this.state.sizeInBytes == null) {
               this.state.sizeInBytes = read.sizeInBytes;
            }
            this.state.transferUrl = input.getURL();
            for (int i = 0; i < targets.size(); i++) {
               this.current = states.get(i + 1);
               this.current.bytesTransferred = 0;
               URL url = targets.get(i).url;
               puts.add("file".equals(url.getProtocol()) ? null
                     : (HttpURLConnection) open(targets.get(i), this.current, true));
               outputs.add(puts.get(i) == null ? new FileOutputStream(new File(url.toURI()))
                     : puts.get(i).getOutputStream());
            }
            byte[] buffer = new byte[BUFFER_SIZE];
            this.current = read;
            for (int n; (n = in.read(buffer)) >= 0; this.current = read) {
               if (this.canceled) {
                  throw new TransferCanceledException();
               }
               read.bytesTransferred += n;
               if (this.maximumSizeInBytes != null && read.bytesTransferred > this.maximumSizeInBytes) {
                  throw new IOException("Source exceeds " + this.maximumSizeInBytes + " bytes");
               }
               digest.update(buffer, 0, n);
               for (int i = 0; i < outputs.size(); i++) {
                  this.current = states.get(i + 1);
                  outputs.get(i).write(buffer, 0, n);
                  this.current.bytesTransferred += n;
               }
            }
            for (int i = 0; i < outputs.size(); i++) {
               this.current = states.get(i + 1);
               outputs.get(i).close();
               check(puts.get(i), targets.get(i), this.current);
            }
         } finally {
            for (int i = 0; i < outputs.size(); i++) {
               if (puts.get(i) == null) {
                  outputs.get(i).close();
               } else {
                  puts.get(i).disconnect();
               }
            }
         }
         this.state.checksum = HexFormat.of().formatHex(digest.digest());
      }

      private void set(List<TransferEndpointState> states, TransferStatus status, Exception error) {
         for (TransferEndpointState state : states) {
            state.status = status;
            state.error = error;
         }
      }

      private void update(TransferStatus status) {
         this.state.status = status;
         for (TransferSessionListener listener : this.session.listeners) {
            listener.onTransferSessionUpdate(this.session.uri, this.session.states());
         }
      }
   }
}
