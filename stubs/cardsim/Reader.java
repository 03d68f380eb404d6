// Stand-in part: the client side of the cardsim reader process (see ReaderServer), used by the
// OpenCard and Gemplus stand-ins, and the command that takes a card out of a terminal, puts it back
// or gives the terminal a fresh empty card:
//   java -cp <class path> cardsim.Reader remove|insert|reset <terminal>
//   java -cp <class path> cardsim.Reader list
// The reader process is found at 127.0.0.1, port cardsim.port (system property, default 5001).
package cardsim;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import opencard.core.terminal.CardTerminalException;

public class Reader {
    private static Socket socket;
    private static int socketPort;
    private static DataInputStream in;
    private static DataOutputStream out;

    static int port() {
        return Integer.getInteger("cardsim.port", 5001).intValue();
    }

    public static String address() {
        return InetAddress.getLoopbackAddress().getHostAddress() + ":" + port();
    }

    /** One request: op, terminal, text, byte arrays; the answer is data, or an IOException with the reader's message. */
    static synchronized byte[] call(String op, String term, String text, byte[]... args) throws IOException {
        IOException last = null;
        for (int attempt = 0; attempt < 2; attempt++) {
            try {
                if (socket == null || socketPort != port()) {
                    close();
                    socketPort = port();
                    socket = new Socket(InetAddress.getLoopbackAddress(), socketPort);
                    socket.setTcpNoDelay(true);
                    in = new DataInputStream(socket.getInputStream());
                    out = new DataOutputStream(socket.getOutputStream());
                }
                out.writeUTF(op);
                out.writeUTF(term == null ? "" : term);
                out.writeUTF(text == null ? "" : text);
                out.writeInt(args.length);
                for (byte[] a : args) {
                    out.writeInt(a.length);
                    out.write(a);
                }
                out.flush();
                if (!in.readBoolean()) throw new ReaderError(in.readUTF());
                byte[] data = new byte[in.readInt()];
                in.readFully(data);
                return data;
            } catch (ReaderError e) {
                throw e;
            } catch (IOException e) {
                close();
                last = e;
            }
        }
        throw new IOException("card reader process not reachable at " + address() + " (" + last.getMessage() + ")");
    }

    private static void close() {
        try {
            if (socket != null) socket.close();
        } catch (IOException e) {
        }
        socket = null;
    }

    /** An error the reader process reported (the connection is fine). */
    static class ReaderError extends IOException {
        ReaderError(String m) {
            super(m);
        }
    }

    public static String[] terminals() throws IOException {
        return new String(call("list", null, null), "UTF-8").split("\n");
    }

    public static String[] terminalsOrFail() throws CardTerminalException {
        try {
            return terminals();
        } catch (IOException e) {
            throw new CardTerminalException(e.getMessage());
        }
    }

    /** 2 * (cards put into the terminal so far) + (1 if a card is in it now). */
    public static int stateOf(String term) throws IOException {
        byte[] b = call("state", term, null);
        return ((b[0] & 0xFF) << 24) | ((b[1] & 0xFF) << 16) | ((b[2] & 0xFF) << 8) | (b[3] & 0xFF);
    }

    /** The state, or -1 when the reader process cannot be reached. */
    public static int state(String term) {
        try {
            return stateOf(term);
        } catch (IOException e) {
            return -1;
        }
    }

    public static int stateOrFail(String term) throws CardTerminalException {
        try {
            return stateOf(term);
        } catch (IOException e) {
            throw new CardTerminalException(e.getMessage());
        }
    }

    public static boolean presentOrFail(String term) throws CardTerminalException {
        return (stateOrFail(term) & 1) == 1;
    }

    public static byte[] transmit(String term, byte[] apdu) throws IOException {
        return call("apdu", term, null, apdu);
    }

    /** Powers the card down and up (no applet selected but a default one); returns the ATR. */
    public static byte[] powerUp(String term) throws IOException {
        return call("power", term, null);
    }

    public static byte[] atr(String term) throws IOException {
        return call("atr", term, null);
    }

    /** Puts a package on the card: text = package name, then lines "application AID hex=name". Returns the SW. */
    public static int load(String term, byte[] packageAid, String description) throws IOException {
        return sw(call("load", term, description, packageAid));
    }

    /** Installs an application of a loaded package under an instance AID. Returns the SW. */
    public static int install(String term, byte[] loadFileAid, byte[] moduleAid, byte[] instanceAid) throws IOException {
        return sw(call("install", term, null, loadFileAid, moduleAid, instanceAid));
    }

    private static int sw(byte[] b) {
        return ((b[0] & 0xFF) << 8) | (b[1] & 0xFF);
    }

    public static void remove(String term) throws IOException {
        call("remove", term, null);
    }

    public static void insert(String term) throws IOException {
        call("insert", term, null);
    }

    /** Gives the terminal a fresh empty card (put in). */
    public static void reset(String term) throws IOException {
        call("reset", term, null);
    }

    public static String hex(byte[] b) {
        return b == null ? "null" : hex(b, 0, b.length);
    }

    public static String hex(byte[] b, int off, int len) {
        StringBuffer sb = new StringBuffer();
        for (int i = off; i < off + len && i < b.length; i++) {
            sb.append(Character.forDigit((b[i] >> 4) & 0xF, 16)).append(Character.forDigit(b[i] & 0xF, 16));
        }
        return sb.toString().toUpperCase();
    }

    public static byte[] unhex(String s) {
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        return b;
    }

    public static void main(String[] args) {
        try {
            if (args.length == 1 && args[0].equals("list")) {
                for (String t : terminals()) System.out.println(t + (((stateOf(t) & 1) == 1) ? "\tcard in" : "\tempty"));
                return;
            }
            if (args.length != 2) {
                System.err.println("usage: cardsim.Reader remove|insert|reset <terminal>  |  cardsim.Reader list");
                System.exit(2);
            }
            if (args[0].equals("remove")) remove(args[1]);
            else if (args[0].equals("insert")) insert(args[1]);
            else if (args[0].equals("reset")) reset(args[1]);
            else {
                System.err.println("unknown command " + args[0]);
                System.exit(2);
            }
            System.out.println(args[0] + " " + args[1] + ": done");
        } catch (IOException e) {
            System.err.println(e.getMessage());
            System.exit(1);
        }
    }
}
