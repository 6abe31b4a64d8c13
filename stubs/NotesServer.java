/*
 * Stand-in for the notes service behind https://notes.example/api/, which can't be had here.
 * It answers the widget's GET /api/widget?ids=<comma-separated ids> from a properties file of
 * notes (<id>.title, <id>.body, <id>.account): 401 without a Cookie header; otherwise 200 with
 * {"notes":[...]}, one object per requested id (id, title, body, account), limited to the
 * X-Memo-Account header's account when one is sent, and {"id":...,"missing":true} for an id that
 * it doesn't hold.
 *
 *   java stubs/NotesServer.java 8787 stubs/notes.properties
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.StringJoiner;

public final class NotesServer {
  public static void main(String[] args) throws IOException {
    HttpServer server = start(Integer.parseInt(args[0]), Path.of(args[1]));
    System.out.println("notes stand-in on http://localhost:" + server.getAddress().getPort());
  }

  /** Serves the notes of the file on the port (0 picks a free one) until the process ends. */
  public static HttpServer start(int port, Path data) throws IOException {
    Properties notes = new Properties();
    try (Reader reader = Files.newBufferedReader(data, StandardCharsets.UTF_8)) {
      notes.load(reader);
    }
    HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
    server.createContext("/api/widget", exchange -> answer(exchange, notes));
    server.start();
    return server;
  }

  private static void answer(HttpExchange exchange, Properties notes) throws IOException {
    String cookie = exchange.getRequestHeaders().getFirst("Cookie");
    String account = exchange.getRequestHeaders().getFirst("X-Memo-Account");
    String query = exchange.getRequestURI().getQuery();
    System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI()
        + " account=" + account + " cookie=" + (cookie != null));
    int status = 200;
    String body;
    if (!exchange.getRequestMethod().equals("GET")) {
      status = 405;
      body = "{\"error\":\"GET only\"}";
    } else if (cookie == null) {
      status = 401;
      body = "{\"error\":\"not signed in\"}";
    } else {
      StringJoiner list = new StringJoiner(",", "{\"notes\":[", "]}");
      for (String param : (query == null ? "" : query).split("&")) {
        if (!param.startsWith("ids=")) continue;
        for (String id : param.substring(4).split(",")) {
          if (id.isEmpty()) continue;
          String owner = notes.getProperty(id + ".account");
          if (owner == null) {
            list.add("{\"id\":" + quote(id) + ",\"missing\":true}");
          } else if (account == null || account.equals(owner)) {
            list.add("{\"id\":" + quote(id) + ",\"title\":" + quote(notes.getProperty(id + ".title", ""))
                + ",\"body\":" + quote(notes.getProperty(id + ".body", "")) + ",\"account\":" + quote(owner) + "}");
          }
        }
      }
      body = list.toString();
    }
    byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
    exchange.sendResponseHeaders(status, bytes.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(bytes);
    }
  }

  /** The text as a JSON string literal. */
  private static String quote(String text) {
    StringBuilder out = new StringBuilder("\"");
    for (char ch : text.toCharArray()) {
      if (ch == '"' || ch == '\\') out.append('\\').append(ch);
      else if (ch == '\n') out.append("\\n");
      else if (ch < 0x20) out.append(String.format("\\u%04x", (int) ch));
      else out.append(ch);
    }
    return out.append('"').toString();
  }
}
