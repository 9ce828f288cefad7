package com.vmware.ts;

import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.util.Collection;
import java.util.UUID;
import java.util.concurrent.Future;

/**
 * {@code TransferService} exposes methods to manage a transfer session and the
 * set of items within that session.
 */
public interface TransferService {
   /**
    * Create a session to manage the specified {@link TransferItem}(s).
    * 
    * @param items
    *           identifying the endpoints and constraints for each item.
    * 
    * @return Transfer session URI.
    */
   URI createSession(Collection<TransferItem> items);

   /**
    * This is the varargs form of the collection overload. A call with no arguments passes an empty
    * array, not null.
    */
   URI createSession(TransferItem... items);

   /**
    * Release the handle to the session referred by the specified URI.
    * 
    * @param sessionUri
    *           URI of the session to release.
    */
   void releaseSession(URI sessionUri);
   
   /**
    * Renew the handle to the session referred by the specified URI.
    * 
    * @param sessionUri
    *           URI of the session to renew.
    * @return whether the session has been renewed or not.
    */
   boolean renewSession(URI sessionUri);
   
   /**
    * Set the Persistent flag for a particular session.
    * @param sessionUri
    *           URI of the session.
    * @param persist
    *           the persistent flag value.
    * @return whether the flag was successfully set
    */
   boolean updateSessionPersistentFlag(URI sessionUri, boolean persist);

   /**
    * Scan the set of items configured for download for the one specified and
    * provide its transfer state.
    * 
    * @param sessionUri
    *           the session identifier for which the operation is requested.
    * 
    * @param name
    *           the name of the item to search for.
    * 
    * @return information about the state of the requested item.
    */
   TransferItemState getItemState(URI sessionUri, String name);

   /**
    * Get the set of items configured for transfer download.
    *
    * @param sessionUri
    *           the session identifier.
    *
    * @return the configured for transfer download set of items.
    */
   Collection<TransferItemState> getItemStates(URI sessionUri);

   /**
    * Add new items to the set of items configured for transfer download.
    *
    * @param sessionUri
    *           the session identifier.
    *
    * @param items
    *           items to be added.
    */
   void addItems(URI sessionUri, Collection<TransferItem> items);

   /**
    * Start the items transfer download.
    *
    * @param sessionUri
    *           the session identifier.
    *
    * @param items
    *           items to transfer.
    */
   void startTransfer(URI sessionUri, Collection<TransferItem> items);

   /**
    * Remove items from the set of items configured for transfer download.
    *
    * @param sessionUri
    *           the session identifier.
    *
    * @param names
    *           names of the items to be removed.
    */
   void removeItems(URI sessionUri, Collection<String> names);

   /**
    * Set the end point for transfer download to be the source for the
    * specified item.
    *
    * @param sessionUri
    *           the session identifier.
    *
    * @param name
    *           the name of the item for which to set the source.
    *
    * @param source
    *           the end point for transfer download.
    */
   void setItemSource(URI sessionUri, String name, TransferEndpoint source);

   /**
    * Add end points for transfer download to be targets for the specified
    * item.
    *
    * @param sessionUri
    *           the session identifier.
    *
    * @param name
    *           the name of the item to which to add the targets.
    *
    * @param target
    *           end point(s) for transfer download added to the list of
    *           targets for the specified item.
    */
   void addItemTargets(URI sessionUri, String name,
         Collection<TransferEndpoint> target);

   /**
    * Remove end points for transfer download from the list of targets for
    * the specified item.
    *
    * @param sessionUri
    *           the session identifier.
    *
    * @param name
    *           the name of the item from which to remove the targets.
    *
    * @param targetUrls
    *           URLs of the end point(s) removed from the list of targets for
    *           the specified item.
    */
   void removeItemTargets(URI sessionUri, String name,
         Collection<URL> targetUrls);

   /**
    * Get the content of the specified item. Note this call is intended to allow
    * the caller to directly consume remote source content.
    * 
    * @param sessionUri
    *           the specified session identifier.
    * 
    * @param name
    *           the name of the item for which content is requested.
    * 
    * @return the content of the item represented as an {@code InputStream}.
    */
   Future<InputStream> getItemContent(URI sessionUri, String name);

   /**
    * Set image identifier.
    * 
    * @param sessionUri
    *           the specified session identifier.
    * 
    * @param imageId
    *           the image identifier.
    */
   void setImageIdentifier(URI sessionUri, UUID imageId);

   /**
    * Add listener for events.
    * 
    * @param sessionUri
    *           session identifier.
    * 
    * @param listener
    *           instance of the listener.
    */
   void addSessionListener(URI sessionUri, TransferSessionListener listener);
}
