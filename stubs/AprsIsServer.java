// Stand-in for an APRS-IS server of the APRS Internet network (for local testing only).
// Accepts several TCP clients, checks the login passcode, forwards packets between
// verified clients and broadcasts every line typed on stdin to all clients.
// Run: java stubs/AprsIsServer.java [port]        (default port 14580)

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Imitates an APRS-IS server: a client logs in with a user line and is verified against its
 * callsign's passcode; lines from verified clients go to every other logged-in client, and lines
 * typed on stdin plus a 20-second keepalive go to all clients.
 */
public class AprsIsServer {
    static final List<Client> clients = new CopyOnWriteArrayList<>();

    static int passcode(String call) {
        String c = call.split("-")[0].toUpperCase(Locale.ROOT);
        int hash = 0x73e2;
        for (int i = 0; i < c.length(); i += 2) {
            hash ^= c.charAt(i) << 8;
            if (i + 1 < c.length()) hash ^= c.charAt(i + 1);
        }
        return hash & 0x7fff;
    }

    static class Client implements Runnable {
        final Socket socket;
        final Writer out;
        volatile String call;      // null until logged in
        volatile boolean verified;

        Client(Socket s) throws IOException {
            socket = s;
            out = new OutputStreamWriter(s.getOutputStream(), StandardCharsets.ISO_8859_1);
        }

        String name() { return call != null ? call : socket.getRemoteSocketAddress().toString(); }

        synchronized void send(String line) {
            try { out.write(line + "\r\n"); out.flush(); }
            catch (IOException e) { close(); }
        }

        void close() {
            clients.remove(this);
            try { socket.close(); } catch (IOException ignored) { }
        }

        public void run() {
            try (BufferedReader in = new BufferedReader(
                    new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1))) {
                send("# aprsis-standin 1.0");
                String line;
                while ((line = in.readLine()) != null) {
                    if (call == null) { login(line); continue; }
                    System.out.println("[" + call + "] " + line);
                    if (line.startsWith("#") || line.isBlank()) continue;
                    if (!verified) {
                        System.out.println("  (dropped: " + call + " is unverified and may not send)");
                        continue;
                    }
                    // Unlike a real APRS-IS server, lines are forwarded unchanged with no q
                    // construct added to the path, and any filter given at login is ignored, so
                    // every logged-in client gets every packet.
                    for (Client c : clients)
                        if (c != this && c.call != null) c.send(line);
                }
            } catch (IOException e) {
                // connection reset etc.: treat as disconnect
            } finally {
                close();
                System.out.println("[" + name() + "] disconnected");
            }
        }

        void login(String line) {
            String[] p = line.trim().split("\\s+");
            if (p.length < 2 || !p[0].equalsIgnoreCase("user")) {
                System.out.println("[" + name() + "] " + line + "  (ignored: expected 'user <CALL> pass <passcode> vers ...')");
                return;
            }
            String pass = null;
            for (int i = 2; i + 1 < p.length; i++)
                if (p[i].equalsIgnoreCase("pass")) { pass = p[i + 1]; break; }
            call = p[1].toUpperCase(Locale.ROOT);
            try { verified = pass != null && Integer.parseInt(pass) == passcode(call); }
            catch (NumberFormatException e) { verified = false; }
            System.out.println("[" + call + "] " + line + "  (login " + (verified ? "verified)" : "unverified)"));
            send("# logresp " + call + (verified ? " verified" : " unverified") + ", server STANDIN");
        }
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 14580;
        ServerSocket server = new ServerSocket(port);
        System.out.println("APRS-IS stand-in listening on port " + port
                + "; lines typed here are sent to all clients");

        Thread keepalive = new Thread(() -> {
            while (true) {
                try { Thread.sleep(20_000); } catch (InterruptedException e) { return; }
                for (Client c : clients) c.send("# aprsis-standin keepalive " + new Date());
            }
        });
        keepalive.setDaemon(true);
        keepalive.start();

        Thread console = new Thread(() -> {
            try (BufferedReader stdin = new BufferedReader(new InputStreamReader(System.in))) {
                String line;
                while ((line = stdin.readLine()) != null) {
                    if (line.isBlank()) continue;
                    for (Client c : clients) c.send(line);
                    System.out.println("  (sent to " + clients.size() + " client(s))");
                }
            } catch (IOException ignored) { }
        });
        console.setDaemon(true);
        console.start();

        while (true) {
            Socket s = server.accept();
            Client c = new Client(s);
            clients.add(c);
            System.out.println("connection from " + s.getRemoteSocketAddress());
            new Thread(c).start();
        }
    }
}
