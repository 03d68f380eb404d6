package com.brilevel.token.client.pcsc;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import cardsim.Reader;
import cardsim.ReaderServer;
import opencard.core.service.CardRequest;
import opencard.core.service.CardServiceRegistry;
import opencard.core.service.SmartCard;
import opencard.core.terminal.CardTerminalRegistry;

/** Test help: cards for the pcsc programs, and running a program with its output kept. */
class PcscCards {

    /**
     * A fresh card in the terminal with the applet (DataRecovery 3, Internal 2, ...) installed
     * under its old AID; with a user given, the DataRecovery applet is manufactured (key pair)
     * and the user loaded. The card is then taken out and put back, as from a personalising reader.
     */
    static void card(String term, String applet, int type, String user, String password) throws Exception {
        ReaderServer.start();
        ReaderServer.reset(term);
        byte[] pkg = Reader.unhex("DEC8110018FF00000000000000000101");
        byte[] aid = Reader.unhex("DEC8110018FF0000000000000000010" + type);
        Reader.load(term, pkg, "com.brilevel.token\n" + Reader.hex(aid) + "=" + applet);
        Reader.install(term, pkg, aid, aid);
        if (user != null) {
            SmartCard.start();
            CardServiceRegistry.getRegistry().add(new BrilevelCardServiceFactory());
            SmartCard sc = SmartCard.waitForCard(new CardRequest(CardRequest.ANYCARD,
                    CardTerminalRegistry.getRegistry().cardTerminalForName(term), BrilevelCardService.class));
            DataRecoveryClient c = ((DataRecoveryCardService) sc.getCardService(BrilevelCardService.class, true)).getDC();
            if (!c.manufacture(null, null, (byte) 0) || !c.loadUser(user, password))
                throw new IllegalStateException("card in " + term + " not personalised");
            SmartCard.shutdown();
        }
        ReaderServer.remove(term);
        ReaderServer.insert(term);
    }

    /** Gives every terminal a fresh empty card. */
    static void emptyAll() throws Exception {
        ReaderServer.start();
        for (String t : ReaderServer.TERMINALS) ReaderServer.reset(t);
    }

    /** What the code prints on standard output while it runs. */
    static String output(Code code) throws Exception {
        PrintStream old = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true));
        try {
            code.run();
        } finally {
            System.setOut(old);
        }
        return buf.toString();
    }

    interface Code {
        void run() throws Exception;
    }

    /** Starts a program's main in a child JVM on the reader in this JVM. */
    static Process child(String mainClass, String... args) throws Exception {
        List<String> cmd = new ArrayList<String>();
        cmd.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
        cmd.add("-Djava.awt.headless=false");
        cmd.add("-Dcardsim.port=" + System.getProperty("cardsim.port"));
        cmd.add("-cp");
        cmd.add(System.getProperty("java.class.path"));
        cmd.add(mainClass);
        for (String a : args) cmd.add(a);
        return new ProcessBuilder(cmd).redirectErrorStream(true).start();
    }
}
