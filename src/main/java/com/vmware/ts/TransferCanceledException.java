package com.vmware.ts;

/**
 * {@code TransferCanceledException} is {@code TransferException} for indicating
 * that a transfer was canceled.
 */
public class TransferCanceledException extends TransferException {

   private static final long serialVersionUID = 1L;
   
   /**
    * Creates {@code TransferCanceledException} instance.
    */
   public TransferCanceledException() {
      // The message is fixed and there is no cause, so callers recognize a cancellation by the
      // exception type.
      super("Transfer canceled", null);
   }

}
