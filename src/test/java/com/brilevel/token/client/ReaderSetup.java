package com.brilevel.token.client;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import cardsim.ReaderServer;
import opencard.core.terminal.CardTerminalRegistry;

/** A program's way to a fresh card in a cardsim terminal: connect, load, install, select. */
class ReaderSetup {

    static ClientApplet connect(String terminal) throws Exception {
        ReaderServer.start();
        ReaderServer.reset(terminal);
        return reconnect(terminal);
    }

    /** Connects to the card in the terminal as it is. */
    static ClientApplet reconnect(String terminal) throws Exception {
        ClientApplet app = new ClientApplet() {};
        app.initOCF();
        app.term = CardTerminalRegistry.getRegistry().cardTerminalForName(terminal);
        app.keyFile = app.getKeyFile(app.term);
        assertTrue(app.connect(app.term));
        return app;
    }

    static void install(ClientApplet app, Client c) throws Exception {
        c.cardJar = new File(Files.createTempDirectory("sap").toFile(), "token.jar").getPath();
        app.load(c);
        app.install(c);
        app.select(c);
    }
}
