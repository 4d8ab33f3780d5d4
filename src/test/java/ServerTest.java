import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;

import com.sun.net.httpserver.HttpServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;
import org.microemu.device.ui.UIFactory;

public class ServerTest {
    static Process server;
    static int port;

    @BeforeClass
    public static void startTheServerStandIn() throws Exception {
        // Binding port 0 finds a free port, which is closed again so the server process can take
        // it.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        server = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                "stubs/GameServer.java", String.valueOf(port)).redirectErrorStream(true).start();
        // Blocks until the process writes its first line of output, before any test connects.
        new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
    }

    @AfterClass
    public static void stopTheServerStandIn() {
        server.destroy();
    }

    /** A slow network to the stand-in: it brings each answer's first three bytes, then the rest a moment later. */
    static int slowNetwork() throws Exception {
        HttpServer network = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        network.createContext("/", exchange -> {
            HttpURLConnection connection = (HttpURLConnection) exchange.getRequestURI().toURL()
                    .openConnection(new java.net.Proxy(java.net.Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", port)));
            byte[] answer = new byte[connection.getContentLength()];
            new DataInputStream(connection.getInputStream()).readFully(answer);
            exchange.sendResponseHeaders(200, answer.length);
            OutputStream out = exchange.getResponseBody();
            out.write(answer, 0, 3);
            out.flush();
            try {
                Thread.sleep(300);
            } catch (InterruptedException e) {
            }
            out.write(answer, 3, answer.length - 3);
            out.close();
        });
        network.start();
        return network.getAddress().getPort();
    }

    @Test
    public void theHeroUploadedAtTheEndIsDownloadedIntoANewGame() throws Exception {
        Play play = Play.village();
        play.pick("In die Taverne");
        play.pick("Zurück ins Dorf");
        byte[][] state = play.game.state;
        play.pick("Abenteuer beenden");
        assertTrue(play.shows("Dein Held wird jetzt auf dem Server gespeichert."));
        play.key(Canvas.FIRE);
        // The upload logs in as Held, while the download below logs in as held, and the same hero
        // comes back.
        play.submit("Held", "geheim");
        play.awaitExit();
        assertNull(play.midlet.game);

        Play again = Play.start(false);
        again.key(Canvas.FIRE);
        assertEquals(0, again.game.currentScreen);
        again.pick("Helden vom Server laden");
        again.login("held", "geheim");
        assertTrue(again.shows("Alrik, Krieger\nWaffe: Schwert"));
        // Name, template, stats, score, energy and the first five item slots must match what was
        // uploaded.
        assertArrayEquals(state[0], again.game.state[0]);
        assertEquals(0, again.game.template);
        assertArrayEquals(state[1], again.game.state[1]);
        assertArrayEquals(state[4], again.game.state[4]);
        assertEquals(play.game.score, again.game.score);
        assertEquals(play.game.energy, again.game.energy);
        assertArrayEquals(new byte[] {0, 3, 5, 7, 6}, java.util.Arrays.copyOf(again.game.state[5], 5));
        again.key(Canvas.FIRE);
        assertEquals(Play.VILLAGE, again.game.currentScreen);

        System.setProperty("http.proxyPort", String.valueOf(slowNetwork()));
        Play slow = Play.start(true);
        slow.key(Canvas.FIRE);
        slow.pick("Helden vom Server laden");
        slow.login("held", "geheim");
        assertTrue(slow.shows("Alrik, Krieger\nWaffe: Schwert"));
        assertArrayEquals(state[4], slow.game.state[4]);
        System.setProperty("http.proxyPort", String.valueOf(port));

        Play wrong = Play.start(true);
        wrong.key(Canvas.FIRE);
        wrong.pick("Helden vom Server laden");
        List<Alert> alerts = new ArrayList<>();
        Device device = DeviceFactory.getDevice();
        UIFactory factory = device.getUIFactory();
        // Alerts are caught by wrapping the device's UI factory: each createAlertUI call records
        // its Alert and then passes the call on.
        DeviceFactory.setDevice((Device) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {Device.class},
                (proxy, method, args) -> method.getName().equals("getUIFactory")
                        ? Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {UIFactory.class}, (p, m, a) -> {
                            if (m.getName().equals("createAlertUI")) {
                                alerts.add((Alert) a[0]);
                            }
                            return m.invoke(factory, a);
                        })
                        : method.invoke(device, args)));
        try {
            wrong.submit("held", "falsch");
            // the alert waits for its Done, unless the game's own return to the screen ended it first
            if (wrong.idle()) {
                wrong.dismiss();
            }
        } finally {
            DeviceFactory.setDevice(device);
        }
        // The failed login gives exactly one alert, with the third server error message. It leaves
        // no hero state and returns to the start screen, which still offers the download link.
        assertEquals(1, alerts.size());
        assertEquals(wrong.midlet.serverErrorMessages[2], alerts.get(0).getString());
        assertNull(wrong.game.state);
        assertEquals(0, wrong.game.currentScreen);
        assertTrue(wrong.link("Helden vom Server laden") >= 0);
    }
}
