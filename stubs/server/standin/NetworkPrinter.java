// Stand-in for a network receipt printer (a device that can't be had here): a TCP listener on
// 127.0.0.1 (port 9100 by default, the port the app prints to) that takes each connection's bytes
// (ESC/POS commands) and saves them to a new file job-N.bin in the output folder, as they arrive.
// It answers nothing.
package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

public final class NetworkPrinter {
    private final ServerSocket server;
    private final Path outDir;
    private final List<byte[]> jobs = new ArrayList<>();
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();
    private final List<Socket> open = new ArrayList<>();
    private int next = 1;
    private volatile boolean stopped;

    private NetworkPrinter(int port, Path outDir) throws IOException {
        this.outDir = Files.createDirectories(outDir);
        server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        Thread accept = new Thread(this::acceptLoop, "network-printer-" + port());
        accept.setDaemon(true);
        accept.start();
    }

    /** Listens on 127.0.0.1:port (0 = a free port) and saves jobs under outDir. */
    public static NetworkPrinter start(int port, Path outDir) throws IOException {
        return new NetworkPrinter(port, outDir);
    }

    public int port() {
        return server.getLocalPort();
    }

    /** The jobs whose connection has closed, in the order they closed. */
    public synchronized List<byte[]> jobs() {
        return new ArrayList<>(jobs);
    }

    /** Every byte received so far, over all connections, including one still open. */
    public synchronized byte[] received() {
        return received.toByteArray();
    }

    public void stop() {
        stopped = true;
        try {
            server.close();
        } catch (IOException ignored) {
        }
        synchronized (this) {
            for (Socket s : open) {
                try {
                    s.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    private void acceptLoop() {
        while (!stopped) {
            try {
                Socket s = server.accept();
                Path file;
                synchronized (this) {
                    open.add(s);
                    while (Files.exists(outDir.resolve("job-" + next + ".bin"))) next++;
                    file = outDir.resolve("job-" + next++ + ".bin");
                }
                Thread t = new Thread(() -> serve(s, file), "network-printer-job");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return; // closed by stop()
            }
        }
    }

    private void serve(Socket s, Path file) {
        ByteArrayOutputStream job = new ByteArrayOutputStream();
        try (s; InputStream in = s.getInputStream(); OutputStream out = Files.newOutputStream(file)) {
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
                out.flush();
                synchronized (this) {
                    job.write(buf, 0, n);
                    received.write(buf, 0, n);
                }
            }
        } catch (IOException e) {
            // the client reset the connection, or stop() closed it
        }
        synchronized (this) {
            open.remove(s);
            if (!stopped) jobs.add(job.toByteArray());
        }
    }

    public static void main(String[] args) throws Exception {
        int port = 9100;
        Path out = Path.of("target/printer-jobs");
        for (int i = 0; i + 1 < args.length; i += 2) {
            if (args[i].equals("--port")) port = Integer.parseInt(args[i + 1]);
            else if (args[i].equals("--out")) out = Path.of(args[i + 1]);
        }
        NetworkPrinter printer = start(port, out);
        System.out.println("Network printer stand-in on 127.0.0.1:" + printer.port() + ", jobs in " + out);
        Thread.currentThread().join();
    }
}
