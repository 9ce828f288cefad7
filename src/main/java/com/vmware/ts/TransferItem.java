package com.vmware.ts;

import java.util.ArrayList;
import java.util.Collection;

/**
 * {@code TransferItem} provides a means to specify a group of endpoints: a
 * source and its targets.
 * 
 * @see TransferEndpoint
 */
public class TransferItem {

   /**
    * Unique name identifying the data being transferred.
    */
   public String name;

   /**
    * The type of the item.
    */
   public String type;

   /**
    * End point specifying the source.
    */
   public TransferEndpoint source;

   /**
    * Size of the item in bytes.
    */
   public Long sizeInBytes;

   /**
    * "Expected to be transferred" size, if available.
    */
   public Long maximumSizeInBytes;

   /**
    * List of targets defining the destinations.
    */
   public Collection<TransferEndpoint> targets;

   /**
    * Create a {@code TransferItem} instance with specified parameters.
    * 
    * @param name
    *           unique name identifying the data.
    * @param sizeInBytes
    *           size of the data in bytes.
    * @param maxSizeInBytes
    *           maximum expected size in bytes.
    */
   public TransferItem(String name, Long sizeInBytes, Long maxSizeInBytes) {
      this.name = name;
      // Both sizes are boxed and may be null when the size is not known.
      this.sizeInBytes = sizeInBytes;
      this.maximumSizeInBytes = maxSizeInBytes;
      // The targets list starts empty and mutable so callers can add to it directly. The source
      // and type fields stay null until they are assigned.
      this.targets = new ArrayList<TransferEndpoint>();
   }

}
