/*
 * STAND-IN for a network receipt printer: not a real printer. It takes raw bytes on a TCP port
 * (one job a connection) and keeps each job's bytes, in memory and as job-N.bin in a folder.
 * Start: java stubs/Printer.java [port, 9100] [folder, target/prints]
 */
package stubs;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class Printer {

    /** Each job's bytes, in the order they arrived. */
    public final List<byte[]> received = new CopyOnWriteArrayList<>();
    private final ServerSocket server;
    private final File folder;

    public Printer(int port, File folder) throws IOException {
        this.server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        this.folder = folder;
        folder.mkdirs();
        Thread thread = new Thread(this::serve, "printer-" + port);
        thread.setDaemon(true);
        thread.start();
    }

    private void serve() {
        while (!server.isClosed()) {
            try (Socket socket = server.accept(); InputStream in = socket.getInputStream()) {
                byte[] bytes = in.readAllBytes();
                received.add(bytes);
                Files.write(new File(folder, "job-" + received.size() + ".bin").toPath(), bytes);
                System.out.println("printer on port " + server.getLocalPort() + ": job " + received.size()
                        + ", " + bytes.length + " bytes");
            } catch (IOException closed) {
                // the next connection, or the end
            }
        }
    }

    public void close() throws IOException {
        server.close();
    }

    public static void main(String[] args) throws Exception {
        new Printer(args.length > 0 ? Integer.parseInt(args[0]) : 9100,
                new File(args.length > 1 ? args[1] : "target/prints"));
        Thread.currentThread().join();
    }
}
