// Stand-in for the relay, for the tests and runs on this machine: HTTP (a page, POST /api/diag) and
// UDP for the sound, both on 127.0.0.1 and the same port. Run alone: java stubs/relay/Relay.java [port]
package relay;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

public final class Relay {
    private static final String PAGE = "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>relay stand-in</title></head>"
            + "<body><p>relay stand-in: takes diag lines on /api/diag and sound datagrams on UDP, same port.</p></body></html>\n";

    private final HttpServer http;
    private final DatagramSocket udp;
    private final List<String> diag = new ArrayList<>();
    private final List<byte[]> sound = new ArrayList<>();
    private String device;

    private Relay(HttpServer http, DatagramSocket udp) {
        this.http = http;
        this.udp = udp;
    }

    /** Starts both servers on 127.0.0.1:port (0 = any free port usable for both). */
    public static Relay start(int port) throws IOException {
        InetAddress local = InetAddress.getLoopbackAddress();
        for (int attempt = 0; ; attempt++) {
            HttpServer http = HttpServer.create(new InetSocketAddress(local, port), 0);
            try {
                DatagramSocket udp = new DatagramSocket(new InetSocketAddress(local, http.getAddress().getPort()));
                Relay relay = new Relay(http, udp);
                http.createContext("/", relay::handle);
                http.start();
                Thread receiver = new Thread(relay::receive, "relay-udp");
                receiver.setDaemon(true);
                receiver.start();
                return relay;
            } catch (IOException e) {
                http.stop(0);
                if (port != 0 || attempt >= 10) throw e;   // the free TCP port was taken for UDP: try another
            }
        }
    }

    public int port() { return http.getAddress().getPort(); }

    public String url() { return "http://127.0.0.1:" + port(); }

    public synchronized List<String> diag() { return new ArrayList<>(diag); }

    public synchronized String device() { return device; }

    public synchronized List<byte[]> sound() {
        List<byte[]> copy = new ArrayList<>();
        for (byte[] b : sound) copy.add(b.clone());
        return copy;
    }

    /** Polls the condition every 20 ms until it holds (true) or the time is up (false). */
    public boolean await(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            if (condition.getAsBoolean()) return true;
            if (System.currentTimeMillis() >= end) return false;
            try { Thread.sleep(20); } catch (InterruptedException e) { Thread.currentThread().interrupt(); return false; }
        }
    }

    public void stop() {
        http.stop(0);
        udp.close();
    }

    private void handle(HttpExchange ex) throws IOException {
        try (ex) {
            String path = ex.getRequestURI().getPath();
            String method = ex.getRequestMethod();
            if (path.equals("/api/diag")) {
                if (!method.equals("POST")) { ex.sendResponseHeaders(405, -1); return; }
                String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                String from = ex.getRequestHeaders().getFirst("X-Webrelay-Device");
                synchronized (this) {
                    if (from != null) device = from;
                    for (String line : body.split("\n")) {
                        if (line.endsWith("\r")) line = line.substring(0, line.length() - 1);
                        if (line.isEmpty()) continue;
                        diag.add(line);
                        System.out.println("diag: " + line);
                    }
                }
                ex.sendResponseHeaders(200, -1);
            } else if (path.startsWith("/api/")) {
                ex.sendResponseHeaders(404, -1);
            } else {
                byte[] page = PAGE.getBytes(StandardCharsets.UTF_8);
                ex.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
                boolean head = method.equals("HEAD");
                ex.sendResponseHeaders(200, head ? -1 : page.length);
                if (!head) try (OutputStream out = ex.getResponseBody()) { out.write(page); }
            }
        }
    }

    private void receive() {
        byte[] buffer = new byte[65536];
        while (!udp.isClosed()) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try { udp.receive(packet); } catch (IOException e) { break; }
            byte[] data = Arrays.copyOf(packet.getData(), packet.getLength());
            String line = "sound: " + data.length + " bytes, record type " + (data.length > 0 ? data[0] & 0xff : -1);
            if (data.length > 0 && data[0] == 3) line += " " + new String(data, 1, data.length - 1, StandardCharsets.UTF_8);
            synchronized (this) {
                sound.add(data);
                System.out.println(line);
            }
        }
    }

    public static void main(String[] args) throws IOException {
        Relay relay = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("relay stand-in at " + relay.url());
    }
}
