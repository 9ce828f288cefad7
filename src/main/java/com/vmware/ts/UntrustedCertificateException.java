package com.vmware.ts;

import com.vmware.vcloud.common.crypto.X509Util;

import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;

/**
 * {@code UntrustedCertificateException} is {@code TransferException} for
 * indicating that the server's certificate chain was untrusted.
 */
public class UntrustedCertificateException extends TransferException {

   private static final long serialVersionUID = 1L;
   /**
    * The array passed in is stored as is, not copied.
    */
   private final X509Certificate[] serverChain;

   /**
    * Creates {@code UntrustedCertificateException} with specified parameters.
    *
    * @param cause
    *           the cause.
    * @param serverChain
    *           the server's certificate chain.
    */
   public UntrustedCertificateException(Throwable cause,
         X509Certificate[] serverChain) {
      super("Certificate not trusted", cause);
      this.serverChain = serverChain;
   }

   /**
    * Gets the server's certificate chain.
    *
    * @return the chain
    */
   public X509Certificate[] getServerChain() {
      // This returns the stored array itself, so a caller that changes its elements also changes
      // what getServerThumbprint sees.
      return this.serverChain;
   }

   /**
    * Gets the thumbprint (i.e., sha256) of the leaf server certificate.
    *
    * @return The server thumbprint, or null if chain was empty/null.
    * @throws CertificateEncodingException
    *            if an encoding error occurs
    * @throws NoSuchAlgorithmException
    *            if algorithm is not available
    */
   public String getServerThumbprint() throws CertificateEncodingException,
         NoSuchAlgorithmException {
      // A null or empty chain gives null here instead of an ArrayIndexOutOfBoundsException.
      if ((this.serverChain == null) || (this.serverChain.length == 0)) {
         return null;
      }
      // Element 0 is taken as the leaf, so the chain must be ordered leaf first.
      return X509Util.calculateThumbprintString(this.serverChain[0],
            X509Util.ThumbprintAlgorithm.SHA256);
   }
}
