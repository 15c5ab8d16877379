package de.quarolio.jpos.stubs;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the terminal's xTAC daemon, for machines that have none; it is not the daemon.
 * The command socket answers one command per read (no line end) with one reply; the event socket
 * sends every client "HB" each second and each state change as a line. Lines typed on standard
 * input go out as events and change the state as the hardware would ("drawer close").
 */
public class XtacDaemonStub {
    /** The ports of the BaseConfiguration entry in the shipped jpos.xml. */
    public static final int DEFAULT_COMMAND_PORT = 6100;
    public static final int DEFAULT_EVENT_PORT = 6101;

    private static final String[] STORED_VALUES = {"dev", "hostid", "shop", "sub", "sernoxtac", "sernocarrier", "sernodock", "sernodockxt", "blmax"};

    private final Properties values;
    private final ServerSocket commandServer;
    private final ServerSocket eventServer;
    private final List<Socket> clients = new CopyOnWriteArrayList<>();
    private final List<OutputStream> eventClients = new CopyOnWriteArrayList<>();
    private final Timer heartbeat = new Timer("xTAC stand-in heartbeat", true);
    private boolean drawerOpen;
    private boolean lampOn;

    /**
     * Loads the starting values and serves both ports until stop.
     */
    public XtacDaemonStub(String valuesFile, int commandPort, int eventPort) throws IOException {
        values = new Properties();
        try (FileReader reader = new FileReader(valuesFile)) {
            values.load(reader);
        }
        commandServer = new ServerSocket(commandPort);
        eventServer = new ServerSocket(eventPort);
        new Thread(() -> accept(commandServer, true), "xTAC stand-in commands").start();
        new Thread(() -> accept(eventServer, false), "xTAC stand-in events").start();
        heartbeat.schedule(new TimerTask() {
            @Override
            public void run() {
                send("HB");
            }
        }, 1000, 1000);
    }

    /** Closes both ports and every client connection, as a daemon that has gone away. */
    public void stop() {
        heartbeat.cancel();
        close(commandServer);
        close(eventServer);
        clients.forEach(XtacDaemonStub::close);
        clients.clear();
        eventClients.clear();
    }

    private void accept(ServerSocket server, boolean commands) {
        while (!server.isClosed()) {
            try {
                Socket client = server.accept();
                clients.add(client);
                if (commands) {
                    Thread t = new Thread(() -> serveCommands(client), "xTAC stand-in client");
                    t.setDaemon(true);
                    t.start();
                } else {
                    eventClients.add(client.getOutputStream());
                }
            } catch (IOException e) {
                // the port was closed by stop
            }
        }
    }

    private void serveCommands(Socket client) {
        try (InputStream in = client.getInputStream(); OutputStream out = client.getOutputStream()) {
            byte[] b = new byte[100];
            int n;
            while ((n = in.read(b)) > 0) {
                out.write(answer(new String(b, 0, n, StandardCharsets.UTF_8).trim()).getBytes(StandardCharsets.UTF_8));
                out.flush();
            }
        } catch (IOException e) {
            // the client has gone
        }
        clients.remove(client);
    }

    /** The reply to one command: error1 for an unknown command, error2 for wrong parameters. */
    public synchronized String answer(String command) {
        String[] words = command.split("\\s+");
        String name = words[0];
        int params = words.length - 1;
        switch (name) {
            case "ver":
                return params == 0 ? "xTAC stand-in 1.0" : "error2";
            case "drawer":
                if (params == 0) {
                    return drawerOpen ? "open" : "close";
                }
                return params == 1 && words[1].equals("open") ? event("drawer open") : "error2";
            case "lamp":
                if (params == 0 || !words[1].equals("0")) {
                    return "error2";
                }
                if (params == 1) {
                    return lampOn ? "on" : "off";
                }
                if (words[2].equals("off") && params == 2) {
                    return event("lamp off");
                }
                if (words[2].equals("on") && (params == 2 || params == 4 && isNumber(words[3]) && isNumber(words[4]))) {
                    return event("lamp on");
                }
                return "error2";
            case "bl":
            case "bldefault":
                if (params == 1 && isNumber(words[1])) {
                    values.setProperty(name, words[1]);
                    return "ok";
                }
                return params == 0 ? values.getProperty(name) : "error2";
            default:
                for (String stored : STORED_VALUES) {
                    if (stored.equals(name)) {
                        return params == 0 ? values.getProperty(name) : "error2";
                    }
                }
                return "error1";
        }
    }

    /**
     * Applies an event to the state, sends it to every event client and returns "ok".
     */
    public synchronized String event(String line) {
        if (line.startsWith("drawer ")) {
            drawerOpen = line.equals("drawer open");
        } else if (line.startsWith("lamp ")) {
            lampOn = line.equals("lamp on");
        }
        send(line);
        return "ok";
    }

    private void send(String line) {
        for (OutputStream out : eventClients) {
            try {
                out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
                out.flush();
            } catch (IOException e) {
                eventClients.remove(out);
            }
        }
    }

    private static boolean isNumber(String word) {
        return word.matches("\\d+");
    }

    private static void close(java.io.Closeable closeable) {
        try {
            closeable.close();
        } catch (IOException e) {
            // already closed
        }
    }

    /**
     * Arguments: the values file, then optionally the command and event ports.
     */
    public static void main(String[] args) throws IOException {
        if (args.length != 1 && args.length != 3) {
            System.err.println("usage: XtacDaemonStub <values file> [<command port> <event port>]");
            System.exit(2);
        }
        int commandPort = args.length == 3 ? Integer.parseInt(args[1]) : DEFAULT_COMMAND_PORT;
        int eventPort = args.length == 3 ? Integer.parseInt(args[2]) : DEFAULT_EVENT_PORT;
        XtacDaemonStub stub = new XtacDaemonStub(args[0], commandPort, eventPort);
        System.out.println("xTAC stand-in: commands on " + commandPort + ", events on " + eventPort + "; type an event line to send it");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null) {
            if (!line.isBlank()) {
                stub.event(line.trim());
            }
        }
    }
}
