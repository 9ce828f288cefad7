package com.vmware.ts;

/**
 * {@code TransferException} is the base exception for indicating that a
 * transfer failed.
 */
public class TransferException extends Exception {

   private static final long serialVersionUID = 1L;

   /**
    * Creates {@code TransferException} with specified parameters.
    *
    * @param message
    *           the message.
    * @param cause
    *           the cause.
    */
   public TransferException(String message, Throwable cause) {
      super(message, cause);
   }
}
