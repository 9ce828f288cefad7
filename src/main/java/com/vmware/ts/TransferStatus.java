package com.vmware.ts;

/**
 * {@code TransferStatus} Indicates the status of the file transfer.
 */
public enum TransferStatus {

   /**
    * Represents a download that has been registered but not yet started.
    */
   WAITING,

   /**
    * Represents a download in progress.
    */
   TRANSFERRING,

   /**
    * Represents a download that is retrying.
    */
   RETRYING,

   /**
    * Represents a download that has been completed.
    */
   DONE,

   /**
    * Represents a download with error.
    */
   ERROR
}
