/*
 * Stand-in for a live radio (SHOUTcast-style) server, which cannot be had here. On 127.0.0.1 it
 * serves GET /remote.wav (the bytes of stubs/audio/remote.wav), GET /live (an endless generated
 * 440 Hz WAV tone, "Stand-in Live Tone", 8 kHz 16-bit mono = 128 kbps; each client counted while
 * connected) and GET /7.html (the status line "current,status,peak,max,unique,bitrate,title" from
 * its real state). Start it from the repository root:
 *   java stubs/java/com/bravenix/pop/sitibadriyah/stubs/StreamServer.java [port]   (default 8765)
 * Tests use new StreamServer().start(port) and stop().
 */
package com.bravenix.pop.sitibadriyah.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class StreamServer {
  public static final int DEFAULT_PORT = 8765;
  public static final String TITLE = "Stand-in Live Tone";
  static final int SAMPLE_RATE = 8000;
  static final int BITRATE = SAMPLE_RATE * 16 / 1000;
  static final int MAX_CLIENTS = 32;

  private final File remoteFile = new File("stubs/audio/remote.wav");
  /** The clients connected to /live from each address; an address goes when its last client leaves. */
  private final Map<String, Integer> addresses = new HashMap<String, Integer>();
  private int current;
  private int peak;
  private volatile boolean running;
  private HttpServer server;
  private ExecutorService executor;

  public static void main(final String[] args) throws IOException {
    final int port = (args.length > 0) ? Integer.parseInt(args[0]) : DEFAULT_PORT;
    new StreamServer().start(port);
    System.out.println("Stand-in stream server on http://127.0.0.1:" + port + "/");
  }

  public void start(final int port) throws IOException {
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    executor = Executors.newCachedThreadPool();
    server.setExecutor(executor);
    running = true;
    server.createContext("/remote.wav", new HttpHandler() {
      @Override
      public void handle(final HttpExchange exchange) throws IOException {
        send(exchange, "audio/wav", Files.readAllBytes(remoteFile.toPath()));
      }
    });
    server.createContext("/7.html", new HttpHandler() {
      @Override
      public void handle(final HttpExchange exchange) throws IOException {
        final String line;
        synchronized (StreamServer.this) {
          // The fields follow the SHOUTcast 7.html order, but the stream status is fixed at 1
          // because the generated tone never stops, and the listener limit is the constant
          // MAX_CLIENTS rather than a configured value.
          line = current + ",1," + peak + "," + MAX_CLIENTS + "," + addresses.size() + "," +
                 BITRATE + "," + TITLE;
        }
        send(exchange, "text/html", ("<html><body>" + line + "</body></html>").getBytes("UTF-8"));
      }
    });
    server.createContext("/live", new HttpHandler() {
      @Override
      public void handle(final HttpExchange exchange) throws IOException {
        live(exchange);
      }
    });
    server.start();
  }

  public void stop() {
    running = false;
    server.stop(0);
    executor.shutdownNow();
  }

  private static void send(final HttpExchange exchange, final String type, final byte[] body)
      throws IOException {
    exchange.getResponseHeaders().set("Content-Type", type);
    exchange.sendResponseHeaders(200, body.length);
    exchange.getResponseBody().write(body);
    exchange.close();
  }

  private void live(final HttpExchange exchange) throws IOException {
    final String address = exchange.getRemoteAddress().getAddress().getHostAddress();
    synchronized (this) {
      if (current >= MAX_CLIENTS) {
        exchange.sendResponseHeaders(503, -1);
        exchange.close();
        return;
      }
      current++;
      peak = Math.max(peak, current);
      addresses.put(address, addresses.containsKey(address) ? addresses.get(address) + 1 : 1);
    }
    try {
      exchange.getResponseHeaders().set("Content-Type", "audio/wav");
      // This sends a plain HTTP 200 with an audio/wav body. A SHOUTcast server instead answers
      // with an ICY status line and icy- headers that carry the station name and bitrate. Here the
      // title is given only in the INFO chunk of the WAV header.
      exchange.sendResponseHeaders(200, 0);
      final OutputStream out = exchange.getResponseBody();
      out.write(header());
      // A tenth of a second of tone per chunk, sent in real time.
      final byte[] chunk = new byte[SAMPLE_RATE / 10 * 2];
      long sample = 0;
      while (running) {
        for (int i = 0; i < chunk.length; i += 2) {
          final short value = (short) (8000 * Math.sin(2 * Math.PI * 440 * sample++ / SAMPLE_RATE));
          chunk[i] = (byte) value;
          chunk[i + 1] = (byte) (value >> 8);
        }
        out.write(chunk);
        out.flush();
        Thread.sleep(100);
      }
    } catch (IOException e) {
      // The client went away.
    } catch (InterruptedException e) {
      // The server stops.
    } finally {
      synchronized (this) {
        current--;
        if (addresses.get(address) == 1) {
          addresses.remove(address);
        } else {
          addresses.put(address, addresses.get(address) - 1);
        }
      }
      exchange.close();
    }
  }

  /** A WAV header of unknown length whose INFO chunk names the title being sent. */
  private static byte[] header() throws IOException {
    final byte[] title = (TITLE + "\0").getBytes("US-ASCII");
    final int name = title.length + (title.length & 1);
    final ByteBuffer b = ByteBuffer.allocate(64 + name).order(ByteOrder.LITTLE_ENDIAN);
    b.put("RIFF".getBytes("US-ASCII")).putInt(-1).put("WAVE".getBytes("US-ASCII"));
    b.put("fmt ".getBytes("US-ASCII")).putInt(16).putShort((short) 1).putShort((short) 1)
     .putInt(SAMPLE_RATE).putInt(SAMPLE_RATE * 2).putShort((short) 2).putShort((short) 16);
    b.put("LIST".getBytes("US-ASCII")).putInt(12 + name).put("INFO".getBytes("US-ASCII"))
     .put("INAM".getBytes("US-ASCII")).putInt(title.length).put(title).position(56 + name);
    b.put("data".getBytes("US-ASCII")).putInt(-1);
    return b.array();
  }
}
