/*
 * Exercises the provisioning window end to end: tests build a MainGui, type a URL, click the
 * Spanish-labelled buttons on the Swing event thread, and then trade SIP datagrams with it over
 * loopback UDP port 5060. Components are located by walking the window's container tree rather
 * than through fields, so the tests depend only on component types and button labels. Every test
 * leaves the `gui` field set, so the cleanup hook can stop the service and free the port before
 * the next test binds it.
 */
package com.fennevo.pbx.provisioner;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Drives the real window; a DatagramSocket on 127.0.0.1 plays the phone (a device stand-in). */
public class MainGuiTest {

    /**
     * Typed into the form and also expected, unchanged or with a suffix, as the NOTIFY body.
     */
    private static final String URL = "http://prov.example.test/cfg";

    private MainGui gui;

    /**
     * Stops a running service first so port 5060 is released; a later test's start would otherwise
     * find it taken.
     */
    @AfterEach
    void closeWindow() throws Exception {
        if (gui != null) {
            if (button("Parar").isEnabled()) {
                press("Parar");
            }
            gui.dispose();
        }
    }

    @Test
    void mainOpensTheWindow() throws Exception {
        MainGui.main(new String[0]);
        // Scans every frame for the visible MainGui; if none is found `gui` stays null and the
        // title check fails with a NullPointerException.
        for (Frame frame : Frame.getFrames()) {
            if (frame.isVisible() && frame instanceof MainGui) {
                gui = (MainGui) frame;
            }
        }
        assertEquals("Provisioning VPBX", gui.getTitle());
        assertNotNull(gui.getIconImage());
        assertNotNull(find(gui, JTextField.class, null));
        assertNotNull(find(gui, JTextArea.class, null));
        assertTrue(button("Iniciar").isEnabled());
        assertFalse(button("Parar").isEnabled());
    }

    @Test
    void startListensAndLocksTheForm() throws Exception {
        start();
        assertTrue(log().contains("Servicio iniciado provisionando url \"" + URL + "\""));
        assertFalse(button("Iniciar").isEnabled());
        assertTrue(button("Parar").isEnabled());
        assertFalse(find(gui, JTextField.class, null).isEditable());
        // Binding the same address and port must fail while the window's service holds it.
        assertThrows(SocketException.class, () -> new DatagramSocket(5060, InetAddress.getByName("127.0.0.1")).close());
    }

    @Test
    void invalidUrlsAreRefused() throws Exception {
        gui = new MainGui(false);
        // Covers an empty field, a non-HTTP scheme and an http prefix with no host but spaces.
        for (String url : new String[] {"", "ftp://prov.example.test", " http:// "}) {
            find(gui, JTextField.class, null).setText(url);
            // Posted with invokeLater because the click opens a modal dialog; invokeAndWait would
            // not return until the dialog closed, and the dialog is only closed below.
            SwingUtilities.invokeLater(() -> button("Iniciar").doClick());
            JDialog dialog = waitForDialog();
            assertEquals("La URL no es válida", find(dialog, JOptionPane.class, null).getMessage());
            SwingUtilities.invokeAndWait(dialog::dispose);
        }
        // Flushes pending event-thread work so the checks below see the state left after the last
        // refusal.
        SwingUtilities.invokeAndWait(() -> { });
        assertTrue(button("Iniciar").isEnabled());
        assertEquals("", log());
    }

    @Test
    void yealinkGetsTheUrlInTheSubscribeDialog() throws Exception {
        start();
        List<String> got = subscribe("Yealink", "0015651234ab");
        String accepted = got.get(0), notify = got.get(1);
        assertTrue(accepted.startsWith("SIP/2.0 202"));
        assertTrue(notify.startsWith("NOTIFY "));
        // The NOTIFY must stay in the SUBSCRIBE dialog: same Call-ID, and the tag the 202 put in
        // To comes back in the NOTIFY's From.
        assertEquals(header(accepted, "Call-ID: (.*)"), header(notify, "Call-ID: (.*)"));
        assertEquals(header(accepted, "To: .*;tag=(\\w+)"), header(notify, "From: .*;tag=(\\w+)"));
        assertTrue(notify.contains("Content-Type: application/url"));
        assertTrue(notify.contains("Subscription-State: terminated"));
        assertEquals(URL, body(notify));
        // The log line can appear after both datagrams arrive, so this polls up to 50 × 100 ms,
        // about five seconds.
        for (int i = 0; i < 50 && !log().contains("Provisionando"); i++) {
            Thread.sleep(100);
        }
        assertTrue(log().contains("Provisionando <sip:phone@127.0.0.1:"), log());
    }

    @Test
    void grandstreamGetsItsOwnConfigUrl() throws Exception {
        start();
        // The encoded "MAC%3A000B82123456" should yield "/cfg000b82123456": the prefix and colon
        // are dropped and the hex is lowercased.
        List<String> got = subscribe("Grandstream", "MAC%3A000B82123456");
        assertTrue(got.get(0).startsWith("SIP/2.0 202"));
        assertEquals(URL + "/cfg000b82123456", body(got.get(1)));
    }

    @Test
    void stopFreesThePortAndStartsAgain() throws Exception {
        start();
        press("Parar");
        assertTrue(log().contains("Servicio parado"));
        assertTrue(button("Iniciar").isEnabled());
        // Throws if the stop did not release the port.
        new DatagramSocket(5060, InetAddress.getByName("127.0.0.1")).close();
        press("Iniciar");
        assertEquals(URL, body(subscribe("Yealink", "0015651234ab").get(1)));
    }

    private void start() throws Exception {
        gui = new MainGui(false);
        find(gui, JTextField.class, null).setText(URL);
        press("Iniciar");
    }

    /** Sends a SUBSCRIBE as a phone would and returns the 202 and the NOTIFY it gets. */
    private List<String> subscribe(String vendor, String user) throws Exception {
        // Port 0 takes any free port; with the timeout set below, a missing reply fails the test
        // after five seconds instead of hanging.
        try (DatagramSocket phone = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
            phone.setSoTimeout(5000);
            String at = "127.0.0.1:" + phone.getLocalPort();
            String aor = "<sip:" + user + "@224.0.1.75>";
            // Branch and Call-ID use nanoTime so repeated subscribes do not collide; the From tag
            // is just the vendor name's length, e.g. 7 for "Yealink".
            String subscribe = "SUBSCRIBE sip:" + user + "@224.0.1.75 SIP/2.0\r\n"
                    + "Via: SIP/2.0/UDP " + at + ";branch=z9hG4bK" + System.nanoTime() + "\r\n"
                    + "Max-Forwards: 70\r\n"
                    + "From: " + aor + ";tag=" + vendor.length() + "\r\n"
                    + "To: " + aor + "\r\n"
                    + "Call-ID: " + System.nanoTime() + "@127.0.0.1\r\n"
                    + "CSeq: 1 SUBSCRIBE\r\n"
                    + "Contact: <sip:phone@" + at + ">\r\n"
                    + "Event: ua-profile;profile-type=\"device\";vendor=\"" + vendor + "\";model=\"X1\";version=\"1.0\"\r\n"
                    + "Expires: 0\r\n"
                    + "Content-Length: 0\r\n\r\n";
            byte[] bytes = subscribe.getBytes(StandardCharsets.UTF_8);
            phone.send(new DatagramPacket(bytes, bytes.length, InetAddress.getByName("127.0.0.1"), 5060));
            List<String> got = new ArrayList<>();
            // Keeps the first two datagrams in arrival order; callers expect the 202 first and the
            // NOTIFY second.
            while (got.size() < 2) {
                // Datagrams longer than 4096 bytes would be truncated.
                DatagramPacket packet = new DatagramPacket(new byte[4096], 4096);
                phone.receive(packet);
                got.add(new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8));
            }
            return got;
        }
    }

    private static String header(String message, String regex) {
        Matcher m = Pattern.compile(regex).matcher(message);
        assertTrue(m.find(), regex + " in " + message);
        // Group 1 is the captured value; trim strips surrounding whitespace.
        return m.group(1).trim();
    }

    private static String body(String message) {
        // Returns everything after the first blank line; if there is none, indexOf gives -1 and
        // the substring starts at index 3.
        return message.substring(message.indexOf("\r\n\r\n") + 4);
    }

    private void press(String text) throws Exception {
        // invokeAndWait returns only after the click's handlers have run, so the following checks
        // see their effects.
        SwingUtilities.invokeAndWait(() -> button(text).doClick());
    }

    private AbstractButton button(String text) {
        return find(gui, AbstractButton.class, text);
    }

    private String log() {
        return find(gui, JTextArea.class, null).getText();
    }

    private static JDialog waitForDialog() throws InterruptedException {
        // Polls up to 100 × 50 ms for a showing dialog; fail's generic return type lets its call
        // stand as the return value.
        for (int i = 0; i < 100; i++) {
            for (Window window : Window.getWindows()) {
                if (window instanceof JDialog && window.isShowing()) {
                    return (JDialog) window;
                }
            }
            Thread.sleep(50);
        }
        return fail("no dialog");
    }

    /**
     * Depth-first search that returns the first match in component order; a non-null text casts
     * the match to AbstractButton, so text may only be given when searching for buttons.
     */
    private static <T extends Component> T find(Container root, Class<T> type, String text) {
        for (Component c : root.getComponents()) {
            if (type.isInstance(c) && (text == null || text.equals(((AbstractButton) c).getText()))) {
                return type.cast(c);
            }
            if (c instanceof Container) {
                T found = find((Container) c, type, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
