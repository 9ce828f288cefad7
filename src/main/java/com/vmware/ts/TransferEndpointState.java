package com.vmware.ts;

import java.net.URL;

/**
 * {@code TransferEndpointState} provides the transfer state of an endpoint.
 * 
 * @see TransferEndpoint
 */
public class TransferEndpointState {

   /**
    * URL of the endpoint.
    */
   public URL url;

   /**
    * Size of the endpoint in bytes.
    */
   public Long sizeInBytes = null;

   /**
    * Size transferred in bytes.
    */
   public long bytesTransferred = 0;

   /**
    * One of the states identified by {@link TransferStatus}.
    */
   public TransferStatus status;

   /**
    * Status code.
    */
   public int statusCode = 0;

   /**
    * Error information if the state is an error.
    */
   public Exception error = null;
}
