// Stand-in: the card readers. A local process that holds one jcardsim card per terminal name for as
// long as it runs, so a card keeps its applets and state from one program run to the next. It
// listens on loopback only:
//   port cardsim.port (default 5001): the OpenCard/Gemplus stand-ins and cardsim.Reader talk to it;
//   port cardsim.itkn.port (default 5002): the "ITKN host", raw APDU in, data + SW out, answered by
//   the card in terminal cardsim.itkn.terminal (default SimITKN).
// Start: java -cp <project class path> cardsim.ReaderServer   (settings as -D system properties).
// Tests call ReaderServer.start() to run it inside the test JVM on free ports.
package cardsim;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.LinkedHashMap;
import java.util.Map;

public class ReaderServer {
    public static final String[] TERMINALS = {"Simulator", "SimITKN", "SimMTKN", "SimMTKN2", "SimDRTKN", "SimDRTKN2",
        "SimDRTKN3", "gcr410_com1", "Gemplus GemPC410 0", "SchlumbergerSema Reflex Lite 0"};

    static {
        // jcardsim's RandomData is a fixed sequence unless told otherwise; a card's is random
        System.setProperty("com.licel.jcardsim.randomdata.secure", "1");
    }

    /** The Internal applet's AIDs, selected by the ITKN host when nothing is selected. */
    static final byte[][] ITKN_AIDS = {
        {(byte) 0xA0, 0, 0, 1, 0x71, (byte) 0xFF, 0, 0, 0, 0, 0, 0, 0, 0, 1, 2},
        {(byte) 0xDE, (byte) 0xC8, 0x11, 0, 0x18, (byte) 0xFF, 0, 0, 0, 0, 0, 0, 0, 0, 1, 2}};

    private static final Map<String, Slot> slots = new LinkedHashMap<String, Slot>();
    private static boolean started;

    static {
        for (String t : TERMINALS) slots.put(t, new Slot(t));
    }

    /** One terminal: a card (in its own class loader), in or out. */
    static class Slot {
        final String name;
        Object card;
        boolean present = true;
        int inserts = 1;

        Slot(String name) {
            this.name = name;
        }

        synchronized int state() {
            return 2 * inserts + (present ? 1 : 0);
        }

        synchronized Object call(String method, Object... args) throws IOException {
            if (!present) throw new IOException("no card in terminal " + name);
            if (card == null) card = newCard();
            for (Method m : card.getClass().getMethods()) {
                if (m.getName().equals(method)) {
                    try {
                        return m.invoke(card, args);
                    } catch (InvocationTargetException e) {
                        throw new IOException("card in " + name + ": " + e.getCause(), e.getCause());
                    } catch (IllegalAccessException e) {
                        throw new IOException(e.toString());
                    }
                }
            }
            throw new IOException("no card operation " + method);
        }

        synchronized void remove() throws IOException {
            if (!present) throw new IOException("no card in terminal " + name);
            present = false;
        }

        synchronized void insert() throws IOException {
            if (present) throw new IOException("a card is already in terminal " + name);
            present = true;
            inserts++;
            call("powerUp");
        }

        /** A fresh empty card, put in. */
        synchronized void reset() {
            card = null;
            present = true;
            inserts++;
        }
    }

    /** Loads cardsim.Card, jcardsim and the applets in a class loader of the card's own. */
    static Object newCard() throws IOException {
        URL[] urls = {
            ReaderServer.class.getProtectionDomain().getCodeSource().getLocation(),
            com.licel.jcardsim.base.Simulator.class.getProtectionDomain().getCodeSource().getLocation()};
        ClassLoader loader = new URLClassLoader(urls, ReaderServer.class.getClassLoader()) {
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                synchronized (getClassLoadingLock(name)) {
                    Class<?> c = findLoadedClass(name);
                    if (c == null && !name.startsWith("java.") && !name.startsWith("javax.") && !name.startsWith("jdk.")
                            && !name.startsWith("sun.") && !name.startsWith("com.sun.")) {
                        try {
                            c = findClass(name);
                        } catch (ClassNotFoundException e) {
                            // not in the card's own class path: the parent's
                        }
                    }
                    if (c == null) return super.loadClass(name, resolve);
                    if (resolve) resolveClass(c);
                    return c;
                }
            }
        };
        try {
            return loader.loadClass("cardsim.Card").getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IOException("cannot make a card: " + e);
        }
    }

    static Slot slot(String name) throws IOException {
        Slot s = slots.get(name);
        if (s == null) throw new IOException("no terminal named \"" + name + "\"");
        return s;
    }

    /** Answers one request of cardsim.Reader. */
    static byte[] handle(String op, String term, String text, byte[][] a) throws IOException {
        if (op.equals("list")) return String.join("\n", slots.keySet()).getBytes("UTF-8");
        Slot s = slot(term);
        if (op.equals("state")) {
            int st = s.state();
            return new byte[] {(byte) (st >> 24), (byte) (st >> 16), (byte) (st >> 8), (byte) st};
        }
        if (op.equals("apdu")) return (byte[]) s.call("transmit", a[0]);
        if (op.equals("power")) {
            synchronized (s) {
                s.call("powerUp");
                return (byte[]) s.call("atr");
            }
        }
        if (op.equals("atr")) return (byte[]) s.call("atr");
        if (op.equals("load")) return sw((Integer) s.call("load", Reader.hex(a[0]), text));
        if (op.equals("install")) return sw((Integer) s.call("install", Reader.hex(a[0]), Reader.hex(a[1]), a[2]));
        if (op.equals("remove")) s.remove();
        else if (op.equals("insert")) s.insert();
        else if (op.equals("reset")) s.reset();
        else throw new IOException("unknown request " + op);
        System.out.println("cardsim: " + op + " " + term);
        return new byte[0];
    }

    private static byte[] sw(int sw) {
        return new byte[] {(byte) (sw >> 8), (byte) sw};
    }

    static void serveClient(Socket sock) {
        try (Socket so = sock) {
            DataInputStream in = new DataInputStream(so.getInputStream());
            DataOutputStream out = new DataOutputStream(so.getOutputStream());
            while (true) {
                String op;
                try {
                    op = in.readUTF();
                } catch (EOFException e) {
                    return;
                }
                String term = in.readUTF();
                String text = in.readUTF();
                byte[][] a = new byte[in.readInt()][];
                for (int i = 0; i < a.length; i++) {
                    a[i] = new byte[in.readInt()];
                    in.readFully(a[i]);
                }
                byte[] r;
                try {
                    r = handle(op, term, text, a);
                } catch (IOException e) {
                    out.writeBoolean(false);
                    out.writeUTF(String.valueOf(e.getMessage()));
                    out.flush();
                    continue;
                }
                out.writeBoolean(true);
                out.writeInt(r.length);
                out.write(r);
                out.flush();
            }
        } catch (IOException e) {
            // client gone
        }
    }

    /** ITKN host: one APDU per connection, answered from the card in the ITKN terminal. */
    static void serveItkn(Socket sock, String term) {
        try (Socket so = sock) {
            InputStream in = so.getInputStream();
            byte[] buf = new byte[261];
            int len = in.read(buf);
            if (len <= 0) return;
            so.setSoTimeout(100);
            try {
                int n;
                while (len < buf.length && (n = in.read(buf, len, buf.length - len)) > 0) len += n;
            } catch (SocketTimeoutException e) {
                // the whole APDU is in
            }
            byte[] apdu = new byte[len];
            System.arraycopy(buf, 0, apdu, 0, len);
            byte[] resp;
            try {
                Slot s = slot(term);
                synchronized (s) {
                    if (!(Boolean) s.call("hasSelection")) {
                        for (byte[] aid : ITKN_AIDS) {
                            byte[] sel = new byte[5 + aid.length];
                            sel[1] = (byte) 0xA4;
                            sel[2] = 0x04;
                            sel[4] = (byte) aid.length;
                            System.arraycopy(aid, 0, sel, 5, aid.length);
                            if ((Boolean) s.call("hasSelection")) break;
                            s.call("transmit", (Object) sel);
                        }
                    }
                    resp = (byte[]) s.call("transmit", (Object) apdu);
                }
            } catch (IOException e) {
                System.err.println("cardsim ITKN host: " + e.getMessage());
                resp = new byte[] {0x6F, 0x00};
            }
            System.out.println("cardsim ITKN host: " + Reader.hex(apdu) + " -> " + Reader.hex(resp));
            so.getOutputStream().write(resp);
            so.getOutputStream().flush();
        } catch (IOException e) {
            System.err.println("cardsim ITKN host: " + e.getMessage());
        }
    }

    static void accept(final ServerSocket ss, final boolean itkn, final String itknTerminal) {
        Thread t = new Thread("cardsim-" + (itkn ? "itkn" : "reader") + "-" + ss.getLocalPort()) {
            public void run() {
                while (true) {
                    final Socket so;
                    try {
                        so = ss.accept();
                    } catch (IOException e) {
                        return;
                    }
                    Thread h = new Thread("cardsim-client") {
                        public void run() {
                            if (itkn) serveItkn(so, itknTerminal);
                            else serveClient(so);
                        }
                    };
                    h.setDaemon(true);
                    h.start();
                }
            }
        };
        t.setDaemon(true);
        t.start();
    }

    static void listen(int port, int itknPort, String itknTerminal) throws IOException {
        InetAddress lo = InetAddress.getLoopbackAddress();
        ServerSocket ss = new ServerSocket(port, 50, lo);
        ServerSocket is = new ServerSocket(itknPort, 50, lo);
        System.setProperty("cardsim.port", String.valueOf(ss.getLocalPort()));
        System.setProperty("cardsim.itkn.port", String.valueOf(is.getLocalPort()));
        accept(ss, false, null);
        accept(is, true, itknTerminal);
    }

    /** In-process start for tests, on free loopback ports (cardsim.port and cardsim.itkn.port are set). */
    public static synchronized void start() throws IOException {
        if (started) return;
        listen(0, 0, System.getProperty("cardsim.itkn.terminal", "SimITKN"));
        started = true;
    }

    public static void remove(String terminal) throws IOException {
        slot(terminal).remove();
    }

    public static void insert(String terminal) throws IOException {
        slot(terminal).insert();
    }

    /** Puts a fresh empty card into the terminal. */
    public static void reset(String terminal) throws IOException {
        slot(terminal).reset();
    }

    public static void main(String[] args) throws Exception {
        int port = Integer.getInteger("cardsim.port", 5001).intValue();
        int itknPort = Integer.getInteger("cardsim.itkn.port", 5002).intValue();
        String itknTerminal = System.getProperty("cardsim.itkn.terminal", "SimITKN");
        listen(port, itknPort, itknTerminal);
        System.out.println("cardsim reader on 127.0.0.1:" + port + ", ITKN host on 127.0.0.1:" + itknPort
            + " (card in " + itknTerminal + ")");
        System.out.println("terminals: " + String.join(", ", slots.keySet()));
        synchronized (ReaderServer.class) {
            ReaderServer.class.wait();
        }
    }
}
