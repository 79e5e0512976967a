// Stand-in for the app's backend API (which can't be had): answers the endpoints the app calls,
// POST {base}/calls/{id}/answer, /calls/{id}/end, /calls/{id}/ringing and
// /messages/push_confirmed, and keeps what it was told. A call ended stays over: /ringing for it
// answers {"call_over":true}. Listens on 127.0.0.1, on a port the system picks.
package apiserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ApiServer {
  /** One request as received; path is the part after the base URL, e.g. "/calls/c1/end". */
  public static final class Request {
    public final String method;
    public final String path;
    public final String authorization;
    public final String body;

    Request(String method, String path, String authorization, String body) {
      this.method = method;
      this.path = path;
      this.authorization = authorization;
      this.body = body;
    }

    @Override
    public String toString() {
      return method + " " + path + " " + body;
    }
  }

  private static final String PREFIX = "/api";
  private static final Pattern CALL = Pattern.compile("/calls/([^/]+)/(answer|end|ringing)");

  /** The value to store as api_base_url, e.g. "http://127.0.0.1:41234/api". */
  public final String baseUrl;

  private final HttpServer server;
  private final List<Request> received = new ArrayList<>();
  private final Set<String> endedCalls = new HashSet<>();

  private ApiServer(HttpServer server) {
    this.server = server;
    this.baseUrl = "http://127.0.0.1:" + server.getAddress().getPort() + PREFIX;
  }

  public static ApiServer start() throws IOException {
    HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    ApiServer api = new ApiServer(http);
    http.createContext("/", api::handle);
    http.start();
    return api;
  }

  public void stop() {
    server.stop(0);
  }

  /** The requests received so far, in order. */
  public synchronized List<Request> requests() {
    return new ArrayList<>(received);
  }

  /** Waits up to 10 s for the n-th request (0-based) and returns it. */
  public synchronized Request awaitRequest(int n) throws InterruptedException {
    long deadline = System.nanoTime() + 10_000_000_000L;
    while (received.size() <= n) {
      long left = (deadline - System.nanoTime()) / 1_000_000L;
      if (left <= 0) throw new AssertionError("no request #" + n + "; received " + received);
      wait(left);
    }
    return received.get(n);
  }

  /** Marks a call as over on the server, as another device ending it would. */
  public synchronized void endCall(String callId) {
    endedCalls.add(callId);
  }

  private void handle(HttpExchange exchange) throws IOException {
    String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    String fullPath = exchange.getRequestURI().getPath();
    String path = fullPath.startsWith(PREFIX) ? fullPath.substring(PREFIX.length()) : fullPath;
    int status = 200;
    String reply = "{\"ok\":true}";
    synchronized (this) {
      Matcher call = CALL.matcher(path);
      if (!"POST".equals(exchange.getRequestMethod()) || !fullPath.startsWith(PREFIX)) {
        status = 404;
        reply = "{\"error\":\"not found\"}";
      } else if (call.matches() && call.group(2).equals("end")) {
        endedCalls.add(call.group(1));
      } else if (call.matches() && call.group(2).equals("ringing")) {
        reply = "{\"call_over\":" + endedCalls.contains(call.group(1)) + "}";
      } else if (!call.matches() && !path.equals("/messages/push_confirmed")) {
        status = 404;
        reply = "{\"error\":\"not found\"}";
      }
      received.add(
          new Request(
              exchange.getRequestMethod(), path, exchange.getRequestHeaders().getFirst("Authorization"), body));
      notifyAll();
    }
    byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "application/json");
    exchange.sendResponseHeaders(status, bytes.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(bytes);
    }
  }
}
