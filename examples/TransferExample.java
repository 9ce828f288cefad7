import java.net.URI;
import java.net.URL;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.stream.Stream;

import com.vmware.ts.TransferEndpoint;
import com.vmware.ts.TransferEndpointState;
import com.vmware.ts.TransferItem;
import com.vmware.ts.TransferItemState;
import com.vmware.ts.TransferService;
import com.vmware.ts.TransferServiceImpl;
import com.vmware.ts.TransferStatus;
import com.vmware.ts.UntrustedCertificateException;

/**
 * {@code TransferExample} copies a source URL to target URLs.
 */
public class TransferExample {

   public static void main(String[] args) throws Exception {
      if (args.length == 0) {
         System.err.println("usage: TransferExample SOURCE_URL TARGET_URL...");
         System.exit(2);
      }
      URL source = new URL(args[0]);
      TransferItem item = new TransferItem(source.getPath().replaceAll(".*/", ""), null, null);
      item.source = new TransferEndpoint(source, null, null);
      for (int i = 1; i < args.length; i++) {
         item.targets.add(new TransferEndpoint(new URL(args[i]), null, null));
      }
      TransferService service = new TransferServiceImpl();
      URI session = service.createSession(item);
      CountDownLatch ended = new CountDownLatch(1);
      service.addSessionListener(session, (context, states) -> {
         TransferItemState state = states.iterator().next();
         System.out.println(state.name + " " + state.status + " " + state.source.bytesTransferred);
         if (state.status == TransferStatus.DONE || state.status == TransferStatus.ERROR) {
            ended.countDown();
         }
      });
      service.startTransfer(session, List.of(item));
      ended.await();
      TransferItemState state = service.getItemState(session, item.name);
      for (TransferEndpointState endpoint : Stream.concat(Stream.of(state.source), state.targets.stream()).toList()) {
         System.out.println(endpoint.url + " " + endpoint.status + " " + endpoint.statusCode + " "
               + endpoint.bytesTransferred + " " + endpoint.error);
         if (endpoint.error instanceof UntrustedCertificateException) {
            System.out.println("server thumbprint: "
                  + ((UntrustedCertificateException) endpoint.error).getServerThumbprint());
         }
      }
      System.out.println("checksum: " + state.checksum);
      System.exit(state.status == TransferStatus.DONE ? 0 : 1);
   }
}
