package com.vmware.ts;

import java.net.URI;
import java.util.Collection;

/**
 * {@code TransferSessionListener} is an interface for listeners for events.
 */
public interface TransferSessionListener {
   /**
    * Called when an event is raised to notify about a change in status of a
    * particular transfer session.
    * 
    * @param context
    *           URI of the originating context.
    * 
    * @param itemStates
    *           states of the items.
    */
   void onTransferSessionUpdate(URI context,
         Collection<TransferItemState> itemStates);
}
