package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the platform's event master, on 127.0.0.1 at the port given as the only argument:
 * takes each POST /v1/event/{service}/{instance}?token=..., prints every event of its batch and
 * answers {"retCode":0}; a body that is not a batch of events gets {"retCode":1}.
 * Run: mvn -q exec:java -Dexec.mainClass=standin.EventMasterServer -Dexec.args=15200
 */
public class EventMasterServer {

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/v1/event/", exchange -> {
            String body = new String(ConsulKvServer.read(exchange.getRequestBody()), StandardCharsets.UTF_8);
            int retCode = 0;
            try {
                JsonObject batch = new JsonParser().parse(body).getAsJsonObject();
                for (JsonElement event : batch.getAsJsonArray("eventData")) {
                    System.out.println("EVENT " + exchange.getRequestURI() + " " + event);
                }
            } catch (RuntimeException e) {
                System.out.println("UNPARSEABLE " + exchange.getRequestURI() + " " + body);
                retCode = 1;
            }
            byte[] reply = ("{\"retCode\":" + retCode + "}").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, reply.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply);
            }
        });
        server.start();
        System.out.println("Event master stand-in listening on 127.0.0.1:" + port);
    }
}
