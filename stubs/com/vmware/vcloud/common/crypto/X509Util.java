// Stand-in for outside code that can't be had here: only what this library calls.
package com.vmware.vcloud.common.crypto;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.HexFormat;

/**
 * {@code X509Util} computes certificate thumbprints.
 */
public final class X509Util {

   /**
    * {@code ThumbprintAlgorithm} names a digest for thumbprints.
    */
   public enum ThumbprintAlgorithm {
      SHA256("SHA-256");

      private final String digestName;

      ThumbprintAlgorithm(String digestName) {
         this.digestName = digestName;
      }
   }

   private X509Util() {
   }

   /**
    * Calculates the thumbprint of a certificate's DER encoding as upper-case
    * hex byte pairs joined by colons.
    *
    * @param certificate
    *           the certificate.
    * @param algorithm
    *           the digest to use.
    * @return the thumbprint.
    * @throws CertificateEncodingException
    *            if the certificate can't be encoded
    * @throws NoSuchAlgorithmException
    *            if the digest is not available
    */
   public static String calculateThumbprintString(X509Certificate certificate,
         ThumbprintAlgorithm algorithm) throws CertificateEncodingException,
         NoSuchAlgorithmException {
      byte[] digest = MessageDigest.getInstance(algorithm.digestName).digest(certificate.getEncoded());
      return HexFormat.ofDelimiter(":").withUpperCase().formatHex(digest);
   }
}
