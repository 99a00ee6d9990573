/*
 * Runs OrderService as a paired print agent against the stub server and a stub network printer on
 * port 9101. The cases cover printing on network and bonded Bluetooth printers, handing back jobs
 * of a printer that cannot be reached, replaying journal marks after a restart, failing a job
 * without data while the batch goes on, and dropping the pairing when the server rejects the
 * token. Each case sets the printer list and queues jobs through serve before run starts the
 * service.
 */
package com.wellevio.shop;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import stubs.Printer;
import stubs.ShopServer;

public class PrintAgentTest extends ShopTest {

    private static final byte[] TICKET = "ORDER 1001\n".getBytes(StandardCharsets.UTF_8);

    private Printer printer;

    @Before public void paired() throws IOException {
        prefs.setAlertsOn(false);
        prefs.setPairing("token", "Demo Bistro");
        // The network configs below that name port 9101 reach this stub.
        printer = new Printer(9101, new File("target/prints-test"));
    }

    @After public void unplug() throws IOException {
        printer.close();
    }

    /**
     * The token is registered after serve has made the server, so run is called only after serve.
     */
    private void run() {
        server.tokens.put("token", "Demo Bistro");
        OrderService.start(app);
        Start.host();
    }

    @Test public void printsOnTheNetworkPrinterAndHandsBackTheRefusedPrintersJobs() throws Exception {
        // The bar printer on port 1 is expected to fail as unreachable, while the kitchen printer
        // reaches the stub.
        serve("printers", "kitchen=network:localhost:9101;bar=network:localhost:1");
        ShopServer.Job kitchen = server.queue("kitchen", TICKET, 2);
        ShopServer.Job bar = server.queue("bar", TICKET, 1);
        ShopServer.Job barLater = server.queue("bar", TICKET, 1);
        ShopServer.Job kitchenLater = server.queue("kitchen", TICKET, 1);
        run();
        await(() -> kitchen.state.equals("printed") && kitchenLater.state.equals("printed"));
        // Two copies arrive as a single write of the ticket twice, followed by the later kitchen
        // job's one copy.
        assertArrayEquals("ORDER 1001\nORDER 1001\n".getBytes(StandardCharsets.UTF_8), printer.received.get(0));
        assertArrayEquals(TICKET, printer.received.get(1));
        assertEquals("unreachable/none", bar.failures.get(0));
        // The later bar job was claimed but neither started nor failed, so it was handed back
        // unprinted.
        assertTrue(barLater.claimToken != null && barLater.failures.isEmpty() && !barLater.started);
    }

    @Test public void printsOnABondedBluetoothPrinterAndReportsIt() throws Exception {
        String address = "AA:BB:CC:DD:EE:FF";
        // The grant lets Transports pass its BLUETOOTH_CONNECT check.
        shadowOf(app).grantPermissions("android.permission.BLUETOOTH_CONNECT");
        BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(adapter).setBondedDevices(Set.of(device));
        // The same device and serial-port UUID that Transports uses, so the sink collects the
        // bytes it writes.
        InputStream sink = shadowOf(device.createRfcommSocketToServiceRecord(
                UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"))).getOutputStreamSink();
        serve("printers", "counter=bluetooth:" + address);
        ShopServer.Job job = server.queue("counter", TICKET, 1);
        run();
        // The heartbeat reports bonded devices under "discovered", so the address must appear
        // there.
        await(() -> job.state.equals("printed") && !server.heartbeats.isEmpty());
        byte[] received = new byte[sink.available()];
        sink.read(received);
        assertArrayEquals(TICKET, received);
        assertTrue(server.heartbeats.get("token").get("discovered").toString().contains(address));
    }

    @Test public void restartReplaysAcksAndHandsBackStartedJobs() throws Exception {
        serve("printers", "kitchen=network:localhost:1");
        ShopServer.Job printed = server.queue("kitchen", TICKET, 1);
        ShopServer.Job started = server.queue("kitchen", TICKET, 1);
        ShopServer.Job failed = server.queue("kitchen", TICKET, 1);
        // All three are set to claimed, as if the agent stopped mid-batch, and the journal holds
        // each job's last mark.
        printed.state = started.state = failed.state = "claimed";
        Journal journal = new Journal(app);
        journal.mark(printed.id, "done");
        journal.mark(started.id, "started");
        journal.mark(failed.id, "failed");
        run();
        // The printer is on port 1, so nothing reaches a printer here: the done mark is replayed
        // as printed, the started mark is reported as started, and the failed job is claimed
        // again.
        await(() -> printed.state.equals("printed") && started.started && failed.claimToken != null);
    }

    @Test public void jobWithoutDataIsFailedAndTheBatchGoesOn() throws Exception {
        serve("printers", "kitchen=network:localhost:9101");
        // A job with null data is failed as bad_data and the next job in the batch still prints.
        ShopServer.Job broken = server.queue("kitchen", null, 1);
        ShopServer.Job next = server.queue("kitchen", TICKET, 1);
        run();
        await(() -> next.state.equals("printed") && !broken.failures.isEmpty());
        assertEquals("bad_data/none", broken.failures.get(0));
    }

    @Test public void rejectedTokenDropsThePairing() throws Exception {
        // The token was never registered on the server, so it is rejected, the pairing is cleared
        // and the link ends as disconnected.
        serve();
        OrderService.start(app);
        Start.host();
        await(() -> prefs.token() == null && "disconnected".equals(prefs.linkState()));
        assertNull(prefs.restaurant());
    }
}
