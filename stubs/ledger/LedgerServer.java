/*
 * Stand-in for the company's ledger server (https://finapp.example, its company hosts such as
 * https://acme.finapp.example, and https://updates.finapp.example), which can't be had here. It
 * answers the endpoints the app calls, computed from the CSV files in a data folder:
 * users.csv, books.csv, entries.csv and release.csv (see their first lines), plus the release APK.
 *
 *   java stubs/ledger/LedgerServer.java <data folder> [keystore]
 *
 * It listens on 127.0.0.1:443 with the certificate in stubs/ledger.p12 (password "stand-in");
 * the app's JVM finds it through -Djdk.net.hosts.file=stubs/hosts and trusts it through
 * -Djavax.net.ssl.trustStore=stubs/ledger.p12.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class LedgerServer {
    private static final String APEX = "finapp.example";
    private static final String UPDATES = "updates." + APEX;
    private static final Map<String, String> ROUTES = Map.of(
            "invoice", "/ar/invoices?invoiceId=",
            "receipt", "/ar/receipts?receiptId=",
            "payment", "/ap/payments?paymentId=",
            "expense", "/ap/expenses?expenseId=");

    private final Path data;

    private LedgerServer(Path data) {
        this.data = data;
    }

    public static void main(String[] args) throws Exception {
        Path keystore = Path.of(args.length > 1 ? args[1] : "stubs/ledger.p12");
        char[] password = "stand-in".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream input = new FileInputStream(keystore.toFile())) {
            keys.load(input, password);
        }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(managers.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        LedgerServer ledger = new LedgerServer(Path.of(args[0]));
        server.createContext("/", exchange -> {
            try (exchange) {
                ledger.handle(exchange);
            } catch (Exception error) {
                error.printStackTrace();
            }
        });
        server.start();
        System.out.println("Ledger stand-in listening on https://127.0.0.1:443");
    }

    private void handle(HttpExchange exchange) throws Exception {
        String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "").toLowerCase(Locale.ROOT);
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        if (!"GET".equals(exchange.getRequestMethod())) {
            send(exchange, 404, "{}");
        } else if (path.equals("/healthz")) {
            send(exchange, 200, "{\"status\":\"ok\"}");
        } else if (host.equals(UPDATES)) {
            Path apk = data.resolve(path.substring(1)).normalize();
            byte[] body = apk.startsWith(data) && Files.isRegularFile(apk) ? Files.readAllBytes(apk) : null;
            if (body == null) send(exchange, 404, "{}");
            else send(exchange, 200, body, "application/vnd.android.package-archive");
        } else if (host.equals(APEX) && path.equals("/releases/latest")) {
            send(exchange, 200, release());
        } else {
            company(exchange, host, path, query);
        }
    }

    /** The company host's API: the bearer token names the user, the book header names the book. */
    private void company(HttpExchange exchange, String host, String path, String query) throws IOException {
        String authorization = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
        boolean signedIn = rows("users.csv").stream()
                .anyMatch(user -> ("Bearer " + user[0]).equals(authorization) && user[2].equals(host));
        if (!signedIn) {
            send(exchange, 401, "{\"error\":\"unauthorized\"}");
            return;
        }
        List<String[]> books = rows("books.csv").stream().filter(book -> book[0].equals(host)).collect(Collectors.toList());
        if (path.equals("/accounting-books")) {
            send(exchange, 200, books.stream()
                    .map(book -> "{\"id\":" + book[1] + ",\"name\":" + quote(book[2]) + ",\"status\":" + quote(book[3]) + "}")
                    .collect(Collectors.joining(",", "[", "]")));
            return;
        }
        String bookId = String.valueOf(exchange.getRequestHeaders().getFirst("X-Accounting-Book-Id"));
        String[] book = books.stream().filter(candidate -> candidate[1].equals(bookId)).findFirst().orElse(null);
        if (book == null) {
            send(exchange, 403, "{\"error\":\"forbidden\"}");
            return;
        }
        List<String[]> entries = rows("entries.csv").stream().filter(entry -> entry[0].equals(bookId)).collect(Collectors.toList());
        String currency = book[4];
        if (path.equals("/android/widgets/overview") && !"older".equals(book[5])) {
            Map<String, Double> safes = new TreeMap<>();
            for (String[] entry : entries) {
                if (account(entry).equals("cash")) safes.merge(entry[4], moved(entry), Double::sum);
            }
            send(exchange, 200, "{\"currencyCode\":" + quote(currency)
                    + ",\"cash\":" + balance(entries, currency, "cash") + ",\"bank\":" + balance(entries, currency, "bank")
                    + ",\"receivables\":" + open(entries, currency, "invoice") + ",\"payables\":" + open(entries, currency, "expense")
                    + ",\"safeByCurrency\":" + safes.entrySet().stream()
                            .map(safe -> quote(safe.getKey()) + ":" + safe.getValue())
                            .collect(Collectors.joining(",", "{", "}")) + "}");
        } else if (path.equals("/dashboard/summary")) {
            send(exchange, 200, "{\"currencyCode\":" + quote(currency)
                    + ",\"liquidity\":{\"safeBalanceDefault\":" + balance(entries, currency, "cash")
                    + ",\"bankBalanceDefault\":" + balance(entries, currency, "bank") + "}"
                    + ",\"receivables\":{\"totalOutstanding\":" + open(entries, currency, "invoice") + "}"
                    + ",\"smartCashflow\":{\"suppliersWeOwe\":" + open(entries, currency, "expense") + "}}");
        } else if (path.equals("/android/widgets/activity")) {
            String wanted = query != null && query.startsWith("currency=") ? query.substring("currency=".length()) : null;
            send(exchange, 200, entries.stream()
                    .filter(entry -> wanted == null || entry[4].equals(wanted))
                    .sorted(Comparator.comparing((String[] entry) -> entry[6]).thenComparing(entry -> Long.parseLong(entry[1])).reversed())
                    .map(entry -> "{\"kind\":" + quote(entry[2]) + ",\"amount\":" + entry[3] + ",\"currencyCode\":" + quote(entry[4])
                            + ",\"status\":" + quote(entry[5]) + ",\"date\":" + quote(entry[6])
                            + ",\"route\":" + quote(ROUTES.get(entry[2]) + entry[1]) + "}")
                    .collect(Collectors.joining(",", "{\"items\":[", "]}")));
        } else if (path.equals("/android/widgets/currencies")) {
            send(exchange, 200, entries.stream().map(entry -> quote(entry[4])).distinct().sorted()
                    .collect(Collectors.joining(",", "{\"currencies\":[", "],\"defaultCurrencyCode\":" + quote(currency) + "}")));
        } else {
            send(exchange, 404, "{\"error\":\"not_found\"}");
        }
    }

    /** The release that release.csv describes, with the size and SHA-256 of the APK served now. */
    private String release() throws Exception {
        String[] release = rows("release.csv").get(0);
        byte[] apk = Files.readAllBytes(data.resolve(release[5]));
        String sha256 = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(apk));
        return "{\"manifest\":{\"product\":" + quote(release[0]) + ",\"channel\":" + quote(release[1])
                + ",\"version\":" + quote(release[2]) + ",\"mandatory\":" + Boolean.parseBoolean(release[3])
                + ",\"minimumSupportedVersion\":" + quote(release[4]) + ",\"releaseNotes\":" + quote(release[6])
                + ",\"artifacts\":[{\"platform\":\"android\",\"architecture\":\"universal\",\"format\":\"apk\""
                + ",\"url\":" + quote("https://" + UPDATES + "/" + release[5]) + ",\"size\":" + apk.length
                + ",\"sha256\":" + quote(sha256) + "}]}}";
    }

    /** Money in (invoice, receipt) counts up and money out (payment, expense) down. */
    private static double moved(String[] entry) {
        double amount = Double.parseDouble(entry[3]);
        return entry[2].equals("invoice") || entry[2].equals("receipt") ? amount : -amount;
    }

    private static String account(String[] entry) {
        return entry.length > 7 ? entry[7] : "";
    }

    private static double balance(List<String[]> entries, String currency, String account) {
        return entries.stream().filter(entry -> entry[4].equals(currency) && account(entry).equals(account))
                .mapToDouble(LedgerServer::moved).sum();
    }

    private static double open(List<String[]> entries, String currency, String kind) {
        return entries.stream().filter(entry -> entry[4].equals(currency) && entry[2].equals(kind) && entry[5].equals("open"))
                .mapToDouble(entry -> Double.parseDouble(entry[3])).sum();
    }

    private List<String[]> rows(String file) throws IOException {
        List<String[]> rows = new ArrayList<>();
        for (String line : Files.readAllLines(data.resolve(file), StandardCharsets.UTF_8)) {
            if (!line.isBlank() && !line.startsWith("#")) rows.add(line.split(",", -1));
        }
        return rows;
    }

    private static String quote(String value) {
        StringBuilder quoted = new StringBuilder("\"");
        for (char c : value.toCharArray()) {
            if (c == '"' || c == '\\') quoted.append('\\').append(c);
            else if (c < 0x20) quoted.append(String.format("\\u%04x", (int) c));
            else quoted.append(c);
        }
        return quoted.append('"').toString();
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        send(exchange, status, body.getBytes(StandardCharsets.UTF_8), "application/json");
    }

    private static void send(HttpExchange exchange, int status, byte[] body, String type) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(body);
        }
    }
}
