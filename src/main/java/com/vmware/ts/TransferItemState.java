package com.vmware.ts;

import java.net.URL;
import java.util.Collection;

/**
 * {@code TransferItemState} defines the type of the item, the transfer
 * status, the checksum and target locations.
 * 
 */
public class TransferItemState {

   /**
    * All fields are public and start out null; nothing here fills them in.
    */
   public String name;

   public String type;

   /**
    * Status of the transfer item.
    */
   public TransferStatus status;

   /**
    * State of the source.
    */
   public TransferEndpointState source;

   /**
    * URL used on the wire.
    */
   public URL transferUrl;

   /**
    * Size of the item in bytes.
    */
   public Long sizeInBytes;

   /**
    * States of the configured targets.
    */
   public Collection<TransferEndpointState> targets;

   /**
    * Checksum of the item.
    */
   public String checksum;
}
