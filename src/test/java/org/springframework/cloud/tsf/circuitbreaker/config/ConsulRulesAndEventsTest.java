/*
 * Runs the application against a Consul key-value server started by ConsulKvServer and a minimal
 * HTTP event master on a socket, both on free ports passed in through dynamic properties. The
 * first test writes, changes and deletes rule values in Consul and waits until
 * CircuitBreakerService reflects each step, including skipping bad values. The second drives a
 * breaker open and then closed, and checks what was posted to the event master and that each
 * connection was closed. Both tests share the CircuitBreakerService singleton with the application
 * context.
 */
package org.springframework.cloud.tsf.circuitbreaker.config;

import com.ecwid.consul.v1.ConsulClient;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.tencent.tsf.consul.TsfConsulClient;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.cloud.tsf.circuitbreaker.annotation.EnableTsfCircuitBreaker;
import org.springframework.cloud.tsf.circuitbreaker.circuitbreaker.CircuitBreakerState;
import org.springframework.cloud.tsf.circuitbreaker.circuitbreaker.TsfCircuitBreakerIsolationLevelEnum;
import org.springframework.cloud.tsf.circuitbreaker.service.CircuitBreakerService;
import org.springframework.context.annotation.Bean;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

import standin.ConsulKvServer;

import static org.assertj.core.api.Assertions.assertThat;
import static org.awaitility.Awaitility.await;

@SpringBootTest(classes = ConsulRulesAndEventsTest.App.class, properties = "spring.cloud.consul.enabled=true")
class ConsulRulesAndEventsTest {

    @SpringBootConfiguration
    @EnableAutoConfiguration
    @EnableTsfCircuitBreaker
    static class App {
        /**
         * The application expects a TsfConsulClient bean, built from the auto-configured
         * ConsulClient.
         */
        @Bean
        TsfConsulClient tsfConsulClient(ConsulClient consulClient) {
            return new TsfConsulClient(consulClient);
        }
    }

    /**
     * Static, so the daemon thread and the tests share it across the class.
     */
    private static final BlockingQueue<String> POSTED_EVENTS = new LinkedBlockingQueue<>();
    /**
     * For each post, whether the collector closed its connection afterwards.
     */
    private static final BlockingQueue<Boolean> CONNECTION_CLOSED = new LinkedBlockingQueue<>();

    /**
     * The event master: answers each post with retCode 0, then waits for the client to close the
     * connection. The bodies here are ASCII, so a char is a byte.
     */
    private static void serveEvents(ServerSocket eventMaster) {
        // Handles one connection at a time for the life of the test JVM.
        while (true) {
            try (Socket socket = eventMaster.accept()) {
                BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
                String requestLine = in.readLine();
                int length = 0;
                // Reads headers up to the blank line, keeping the Content-Length value.
                for (String line = in.readLine(); !line.isEmpty(); line = in.readLine()) {
                    // Matches the 15-character prefix ignoring case; for example, "content-length:
                    // 57" sets length to 57.
                    if (line.regionMatches(true, 0, "Content-Length:", 0, 15)) {
                        length = Integer.parseInt(line.substring(15).trim());
                    }
                }
                char[] body = new char[length];
                // Loops because a single read may return fewer chars than requested.
                for (int read = 0; read < length; ) {
                    read += in.read(body, read, length - read);
                }
                // Other requests are answered too but not queued.
                if (requestLine.startsWith("POST /v1/event/test-app/")) {
                    POSTED_EVENTS.add(new String(body));
                }
                // The body {"retCode":0} is exactly 13 bytes, matching the header.
                socket.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 13\r\n\r\n{\"retCode\":0}".getBytes(StandardCharsets.ISO_8859_1));
                socket.setSoTimeout(2000);
                // Gives -1, and so true, only when the client closes. A timeout after 2 s, or a
                // second request on the same connection, records false instead.
                CONNECTION_CLOSED.add(in.read() == -1);
            } catch (IOException e) {
                CONNECTION_CLOSED.add(false);
            }
        }
    }

    @DynamicPropertySource
    static void servers(DynamicPropertyRegistry registry) throws IOException {
        int consulPort;
        // Binds port 0 to get a free port, then releases it for ConsulKvServer.
        try (ServerSocket socket = new ServerSocket(0)) {
            consulPort = socket.getLocalPort();
        }
        ConsulKvServer.main(new String[]{String.valueOf(consulPort)});
        // Bound to loopback with a backlog of 50, and kept open for the daemon thread.
        ServerSocket eventMaster = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread eventMasterThread = new Thread(() -> serveEvents(eventMaster));
        eventMasterThread.setDaemon(true);
        eventMasterThread.start();
        // These are registered before the context starts, so the Consul client and the event
        // sender use them from the start.
        registry.add("spring.cloud.consul.host", () -> "127.0.0.1");
        registry.add("spring.cloud.consul.port", () -> consulPort);
        registry.add("tsf_event_master_port", eventMaster::getLocalPort);
    }

    @Autowired
    private ConsulClient consul;

    private final CircuitBreakerService service = CircuitBreakerService.getInstance();

    private static final String KEY = "circuitbreaker/ns-test/test-app/";

    /**
     * Two placeholders: isolation level, then updateTime. maxEjectionPercent is 50 so the INSTANCE
     * variant validates. There is no apiList, so an API variant fails validate.
     */
    private static final String RULE = "{\"targetNamespaceId\":\"ns-test\",\"targetServiceName\":\"consul-svc\",\"isolationLevel\":\"%s\","
            + "\"updateTime\":\"%s\",\"strategyList\":[{\"failureRateThreshold\":50,\"slowCallRateThreshold\":100,"
            + "\"slowCallDurationThreshold\":1000,\"waitDurationInOpenState\":1000,\"slidingWindowSize\":4,"
            + "\"minimumNumberOfCalls\":2,\"maxEjectionPercent\":50}]}";

    private TsfCircuitBreakerIsolationLevelEnum level(String serviceName) {
        return service.getServiceCircuitIsolationLevel("ns-test", serviceName);
    }

    @Test
    void consulRulesAreAddedChangedAndRemovedAndInvalidValuesSkipped() {
        // An unparsable value must be skipped without stopping the other keys from loading.
        consul.setKVValue(KEY + "broken", "{{ not yaml");
        consul.setKVValue(KEY + "invalid", String.format(RULE, "API", "1").replace("consul-svc", "invalid-consul-svc"));
        consul.setKVValue(KEY + "yaml", "targetNamespaceId: ns-test\ntargetServiceName: yaml-svc\nisolationLevel: API\n"
                + "updateTime: 1\nstrategyList:\n- failureRateThreshold: 50\n  slowCallRateThreshold: 100\n"
                + "  slowCallDurationThreshold: 1000\n  waitDurationInOpenState: 1000\n  slidingWindowSize: 4\n"
                + "  minimumNumberOfCalls: 2\n  apiList: [{method: GET, path: /a}]\n");
        consul.setKVValue(KEY + "json", String.format(RULE, "SERVICE", "1"));
        // A CLOSED state shows the SERVICE-level breaker for consul-svc is registered; the loop
        // checks for up to 10 s.
        await().atMost(Duration.ofSeconds(10)).until(() -> service.getState("ns-test", "consul-svc", "GET", "/", null)
                == CircuitBreakerState.CLOSED);
        assertThat(level("yaml-svc")).isEqualTo(TsfCircuitBreakerIsolationLevelEnum.API);
        assertThat(service.getState("ns-test", "invalid-consul-svc", "GET", "/", null)).isEqualTo(CircuitBreakerState.UNREGISTERED);

        // A new updateTime makes the changed rule count as changed.
        consul.setKVValue(KEY + "json", String.format(RULE, "INSTANCE", "2"));
        await().atMost(Duration.ofSeconds(10)).until(() -> level("consul-svc") == TsfCircuitBreakerIsolationLevelEnum.INSTANCE);

        consul.deleteKVValue(KEY + "json");
        // Once its rule is gone, the service reports SERVICE level and has no breaker, while the
        // YAML rule stays.
        await().atMost(Duration.ofSeconds(10)).until(() -> level("consul-svc") == TsfCircuitBreakerIsolationLevelEnum.SERVICE);
        assertThat(service.getState("ns-test", "consul-svc", "GET", "/", null)).isEqualTo(CircuitBreakerState.UNREGISTERED);
        assertThat(level("yaml-svc")).isEqualTo(TsfCircuitBreakerIsolationLevelEnum.API);
    }

    private JsonObject nextEvent() throws InterruptedException {
        // Waits up to 10 s for a post, then requires that the sender closed that connection.
        String body = POSTED_EVENTS.poll(10, TimeUnit.SECONDS);
        assertThat(body).isNotNull();
        assertThat(CONNECTION_CLOSED.poll(5, TimeUnit.SECONDS)).isTrue();
        JsonObject event = new JsonParser().parse(body).getAsJsonObject().getAsJsonArray("eventData").get(0).getAsJsonObject();
        JsonObject additional = new JsonObject();
        // Turns the key and value pairs into one object so fields can be looked up by key.
        for (JsonElement pair : event.getAsJsonArray("additionalMsg")) {
            additional.add(pair.getAsJsonObject().get("key").getAsString(), pair.getAsJsonObject().get("value"));
        }
        assertThat(additional.get("downstream_service").getAsString()).isEqualTo("event-svc");
        assertThat(additional.get("downstream_namespace").getAsString()).isEqualTo("ns-test");
        return event;
    }

    @Test
    void openAndCloseTransitionsArePostedToTheEventMaster() throws InterruptedException {
        for (int i = 0; i < 2; i++) {
            // Two failures are enough to open event-svc's breaker; the post carries status 1.
            service.handleFailedServiceRequest("ns-test", "event-svc", "GET", "/", null, new RuntimeException());
        }
        assertThat(nextEvent().get("status").getAsInt()).isEqualTo(1);

        // Permission is granted once the open wait has passed and the breaker lets calls through
        // again.
        await().atMost(Duration.ofSeconds(5)).until(() -> service.tryAcquirePermission("ns-test", "event-svc", "GET", "/"));
        for (int i = 0; i < 10; i++) {
            service.handleSuccessfulServiceRequest("ns-test", "event-svc", "GET", "/", 1, null);
        }
        // The next post is the close one, so the half-open step posts nothing; the check below
        // confirms no further post arrives within 1.5 s.
        assertThat(nextEvent().get("status").getAsInt()).isEqualTo(0);
        assertThat(POSTED_EVENTS.poll(1500, TimeUnit.MILLISECONDS)).isNull();
    }
}
