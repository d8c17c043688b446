// Stand-in for the Elrinex site and the Open-Meteo forecast, which can't be reached here.
// An HTTPS server on 127.0.0.1:443 that answers GET for host H and path P with the file <folder>/H/P
// (query ignored, 404 when there is none). stubs/hosts points both hosts here and stubs/site.p12
// holds its self-signed certificate. Run: java stubs/Site.java stubs/site stubs/site.p12
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class Site {
    public static void main(String[] args) throws Exception {
        Path folder = Path.of(args[0]).toAbsolutePath().normalize();
        char[] password = "elrinex".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream input = new FileInputStream(args[1])) { keys.load(input, password); }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()); managers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS"); tls.init(managers.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 16);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", exchange -> {
            String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
            // The same forecast file answers for any coordinates, whereas the real Open-Meteo
            // forecast changes with the latitude and longitude requested.
            Path file = folder.resolve(host + exchange.getRequestURI().getPath()).normalize();
            boolean found = "GET".equals(exchange.getRequestMethod()) && file.startsWith(folder) && Files.isRegularFile(file);
            byte[] body = found ? Files.readAllBytes(file) : "{\"error\":\"not found\"}".getBytes();
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(found ? 200 : 404, body.length);
            try (OutputStream output = exchange.getResponseBody()) { output.write(body); }
        });
        server.start();
        System.out.println("stand-in site on https://127.0.0.1:443 serving " + folder);
    }
}
