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
    * {@code ThumbprintAlgorithm} names a digest by its JDK name.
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
    * Digests the certificate's DER encoding; upper-case hex byte pairs joined
    * by colons.
    */
   public static String calculateThumbprintString(X509Certificate certificate, ThumbprintAlgorithm algorithm)
         throws CertificateEncodingException, NoSuchAlgorithmException {
      byte[] digest = MessageDigest.getInstance(algorithm.digestName).digest(certificate.getEncoded());
      return HexFormat.ofDelimiter(":").withUpperCase().formatHex(digest);
   }
}
