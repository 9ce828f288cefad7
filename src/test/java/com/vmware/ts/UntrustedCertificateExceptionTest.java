package com.vmware.ts;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.security.KeyStore;
import java.security.cert.X509Certificate;

import org.junit.jupiter.api.Test;

/**
 * {@code UntrustedCertificateExceptionTest} checks the server thumbprint.
 */
public class UntrustedCertificateExceptionTest {

   static final String THUMBPRINT =
         "B4:90:D9:CB:34:6E:FE:3F:FD:DF:BA:95:27:92:06:42:18:10:4D:71:72:6B:6A:B0:9F:98:0B:5A:86:21:5E:E1";

   static KeyStore keyStore() throws Exception {
      KeyStore keyStore = KeyStore.getInstance("PKCS12");
      keyStore.load(UntrustedCertificateExceptionTest.class.getResourceAsStream("/localhost.p12"),
            "changeit".toCharArray());
      return keyStore;
   }

   @Test
   public void thumbprintIsSha256OfLeaf() throws Exception {
      X509Certificate cert = (X509Certificate) keyStore().getCertificate("localhost");
      assertEquals(THUMBPRINT, new UntrustedCertificateException(null, new X509Certificate[] { cert }).getServerThumbprint());
      assertNull(new UntrustedCertificateException(null, new X509Certificate[0]).getServerThumbprint());
   }
}
