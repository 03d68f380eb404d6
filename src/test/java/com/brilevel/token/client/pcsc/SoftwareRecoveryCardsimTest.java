/*
 * Loads and installs the DataRecovery applet in SimDRTKN3 without personalising it. It then runs
 * waitForRecoveryCard(true) on another thread, which must still be waiting one second later
 * although a card is present. Taking that card out and putting it back must then yield a client
 * within 20 seconds.
 */
package com.brilevel.token.client.pcsc;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import cardsim.Reader;
import cardsim.ReaderServer;
import opencard.core.service.SmartCard;

/** SoftwareRecovery's wait for a card switch: only a card put in after the wait began counts. */
public class SoftwareRecoveryCardsimTest {

    @Test
    public void waitsForANewlyInsertedRecoveryCard() throws Exception {
        ReaderServer.start();
        ReaderServer.reset("SimDRTKN3");
        byte[] pkg = Reader.unhex("DEC8110018FF00000000000000000101");
        byte[] aid = Reader.unhex("DEC8110018FF00000000000000000103");
        Reader.load("SimDRTKN3", pkg, "com.brilevel.token\n" + Reader.hex(aid) + "=DataRecovery");
        Reader.install("SimDRTKN3", pkg, aid, aid);
        SmartCard.shutdown();
        final SoftwareRecovery sra = new SoftwareRecovery();
        sra.initOCF();

        ExecutorService ex = Executors.newSingleThreadExecutor();
        // The wait runs on the executor's single thread, so this thread stays free to check it and
        // to switch the card.
        Future<DataRecoveryClient> f = ex.submit(() -> sra.waitForRecoveryCard(true));
        Thread.sleep(1000);
        assertFalse("the card already in the reader was taken", f.isDone());
        ReaderServer.remove("SimDRTKN3");
        ReaderServer.insert("SimDRTKN3");
        // get throws TimeoutException if no client comes within 20 seconds. It throws
        // ExecutionException if the wait itself failed.
        assertNotNull(f.get(20, TimeUnit.SECONDS));
        ex.shutdownNow();
        SmartCard.shutdown();
    }
}
