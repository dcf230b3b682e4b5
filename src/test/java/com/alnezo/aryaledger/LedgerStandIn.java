package com.alnezo.aryaledger;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.stream.Stream;

/**
 * Starts the ledger stand-in (stubs/ledger/LedgerServer.java) as its own process, once per JVM, on
 * a fresh copy of its data in target/ledger-data, and stops it when the JVM exits.
 */
final class LedgerStandIn {
    static final Path DATA = Path.of("target", "ledger-data");

    private LedgerStandIn() {}

    static synchronized void start() throws Exception {
        if (listening()) return;
        if (Files.exists(DATA)) {
            try (Stream<Path> old = Files.walk(DATA)) {
                // Reverse order deletes children before their folders, because File.delete fails
                // on a directory that is not empty.
                old.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
            }
        }
        Files.createDirectories(DATA);
        try (Stream<Path> files = Files.list(Path.of("stubs", "ledger", "data"))) {
            for (Path file : (Iterable<Path>) files::iterator) {
                Files.copy(file, DATA.resolve(file.getFileName()), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        Process server = new ProcessBuilder(
                Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "stubs/ledger/LedgerServer.java", DATA.toString())
                .redirectErrorStream(true)
                .redirectOutput(new File("target", "ledger.log"))
                .start();
        Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
        // Waits at most 300 × 100 ms, about 30 s, and fails early if the process exits; if the
        // port never opens in that time, start returns without an error.
        for (int attempt = 0; attempt < 300 && !listening(); attempt++) {
            if (!server.isAlive()) throw new IllegalStateException("The ledger stand-in stopped; see target/ledger.log");
            Thread.sleep(100);
        }
    }

    private static boolean listening() {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress("127.0.0.1", 443), 200);
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }
}
