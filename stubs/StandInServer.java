/*
 * STAND-IN, not the real services. One small HTTP server standing in for the three servers
 * Vapor calls, which cannot be had here: the chat proxy of each model (*.llm-proxy.example),
 * the vision service (vision-service.example) and the image generator (vapor-imggen.example).
 * No language, vision or image model is rebuilt: each answer is computed from the request.
 * The phone reaches it through the JVM options -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT,
 * so requests arrive in the proxy's absolute form ("POST http://vapor-imggen.example HTTP/1.1")
 * and are told apart by their Host header.
 *
 * Run: java stubs/StandInServer.java [port]
 */
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import javax.imageio.ImageIO;

public final class StandInServer implements Runnable {
    /** The last request's Host header and body, for whoever runs the stand-in to inspect. */
    public static volatile String lastHost;
    public static volatile byte[] lastBody;

    private final ServerSocket server;

    private StandInServer(ServerSocket server) {
        this.server = server;
    }

    public static void main(String[] args) throws IOException {
        ServerSocket s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
        System.out.println("Stand-in server on 127.0.0.1:" + s.getLocalPort());
    }

    /** Listens on 127.0.0.1 (port 0: a free one) on a background thread; close the socket to stop. */
    public static ServerSocket start(int port) throws IOException {
        ServerSocket s = new ServerSocket(port, 50, java.net.InetAddress.getLoopbackAddress());
        new Thread(new StandInServer(s), "stand-in").start();
        return s;
    }

    public void run() {
        while (!server.isClosed()) {
            try {
                final Socket client = server.accept();
                new Thread(() -> serve(client)).start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private static void serve(Socket client) {
        try (Socket c = client) {
            DataInputStream in = new DataInputStream(c.getInputStream());
            String requestLine = readLine(in);
            Map<String, String> headers = new HashMap<>();
            for (String h = readLine(in); h != null && !h.isEmpty(); h = readLine(in)) {
                int colon = h.indexOf(':');
                if (colon > 0) headers.put(h.substring(0, colon).trim().toLowerCase(Locale.ROOT), h.substring(colon + 1).trim());
            }
            byte[] body = new byte[Integer.parseInt(headers.getOrDefault("content-length", "0"))];
            in.readFully(body);
            String host = headers.getOrDefault("host", "").replaceFirst(":\\d+$", "");
            lastHost = host;
            lastBody = body;
            System.out.println("stand-in: " + requestLine + " (Host " + host + ", " + body.length + " bytes)");

            int status = 200;
            String answer;
            if (host.endsWith(".llm-proxy.example")) {
                answer = chat(host.substring(0, host.indexOf('.')), new String(body, StandardCharsets.UTF_8));
            } else if (host.equals("vision-service.example")) {
                BufferedImage img = ImageIO.read(new ByteArrayInputStream(body));
                if (img == null) {
                    status = 415;
                    answer = "not an image";
                } else {
                    answer = describe(img, headers.getOrDefault("x-question", ""));
                }
            } else if (host.equals("vapor-imggen.example")) {
                List<String> s = jsonStrings(new String(body, StandardCharsets.UTF_8));
                String prompt = s.size() > 1 && s.get(0).equals("prompt") ? s.get(1) : "";
                answer = Base64.getEncoder().encodeToString(draw(prompt)) + "\nstand-in image server";
            } else {
                status = 404;
                answer = "no stand-in for " + host;
            }
            byte[] out = answer.getBytes(StandardCharsets.UTF_8);
            OutputStream os = c.getOutputStream();
            os.write(("HTTP/1.1 " + status + (status == 200 ? " OK" : " Error")
                    + "\r\nContent-Type: text/plain; charset=utf-8\r\nContent-Length: " + out.length
                    + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            os.write(out);
            os.flush();
        } catch (Exception e) {
            System.out.println("stand-in: " + e);
        }
    }

    private static String readLine(DataInputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        int b;
        while ((b = in.read()) != -1 && b != '\n') {
            if (b != '\r') sb.append((char) b);
        }
        return b == -1 && sb.length() == 0 ? null : sb.toString();
    }

    /** Chat: names the model, counts the messages, repeats the persona and the last user message. */
    private static String chat(String model, String json) {
        List<String> s = jsonStrings(json);
        String persona = "";
        String lastUser = "";
        int count = 0;
        for (int i = 0; i + 1 < s.size(); i++) {
            if (s.get(i).equals("role") && i + 3 < s.size() && s.get(i + 2).equals("content")) {
                String role = s.get(i + 1);
                String content = s.get(i + 3);
                if (role.equals("system")) persona = content;
                else count++;
                if (role.equals("user")) lastUser = content;
                i += 3;
            }
        }
        return "[" + model + " stand-in] " + count + " messages; persona: " + persona + "; you said: " + lastUser;
    }

    /** Vision: the image's size and average colour, and the question. */
    private static String describe(BufferedImage img, String question) {
        long r = 0, g = 0, b = 0;
        int w = img.getWidth(), h = img.getHeight();
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int p = img.getRGB(x, y);
                r += (p >> 16) & 0xFF;
                g += (p >> 8) & 0xFF;
                b += p & 0xFF;
            }
        }
        long n = (long) w * h;
        return String.format("[vision stand-in] %dx%d image, average colour #%02X%02X%02X. You asked: %s",
                w, h, r / n, g / n, b / n, question);
    }

    /** Image: a PNG in colours taken from the prompt's text, with the prompt written on it. */
    private static byte[] draw(String prompt) throws IOException {
        BufferedImage img = new BufferedImage(160, 120, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        int hash = prompt.hashCode();
        g.setColor(new Color(hash & 0xFFFFFF));
        g.fillRect(0, 0, 160, 120);
        g.setColor(new Color(~hash & 0xFFFFFF));
        g.fillOval(40, 20, 80, 80);
        g.setColor(Color.WHITE);
        g.drawString(prompt, 6, 114);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    /** Every string literal of a JSON text, in order, with its escapes read. */
    private static List<String> jsonStrings(String json) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < json.length(); i++) {
            if (json.charAt(i) != '"') continue;
            StringBuilder sb = new StringBuilder();
            for (i++; i < json.length() && json.charAt(i) != '"'; i++) {
                char c = json.charAt(i);
                if (c == '\\' && i + 1 < json.length()) {
                    char e = json.charAt(++i);
                    switch (e) {
                        case 'n': sb.append('\n'); break;
                        case 'r': sb.append('\r'); break;
                        case 't': sb.append('\t'); break;
                        case 'u': sb.append((char) Integer.parseInt(json.substring(i + 1, i + 5), 16)); i += 4; break;
                        default: sb.append(e);
                    }
                } else {
                    sb.append(c);
                }
            }
            out.add(sb.toString());
        }
        return out;
    }
}
