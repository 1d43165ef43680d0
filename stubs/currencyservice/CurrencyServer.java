/*
 * Serves rates from the fixed table in rates.properties, read once at start. For a known source,
 * each quote is table[currency] / table[source] to six significant digits; for example, GBP=0.8
 * and EUR=0.9 give GBPEUR 1.125. The path and access_key are ignored, a missing source means USD,
 * and every reply, errors included, has status 200.
 */
package currencyservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.MathContext;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the currency rate service behind BuildConfig.CURRENCY_URL, which can't be reached
 * here. It answers that service's "live" call on 127.0.0.1:
 * GET any path ?access_key=K&format=1&source=XXX gives
 * {"success":true,"timestamp":T,"source":"XXX","quotes":{"XXXAAA":rate,...}} with one quote for
 * every currency of rates.properties (cross rates from that table), and an unknown source gives
 * {"success":false,"error":{...}}. The app reaches it through TripHelper.PREF_CURRENCY_URL.
 * Run from the project root: java -cp target/classes currencyservice.CurrencyServer [port]
 */
public class CurrencyServer {

    static final String RATES_FILE = "stubs/currencyservice/rates.properties";

    /**
     * Starts the server on 127.0.0.1; port 0 takes a free port (server.getAddress().getPort()).
     */
    public static HttpServer start(int port) throws IOException {
        final Map<String, Double> rates = new LinkedHashMap<>();
        long timestamp = 0;
        BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(RATES_FILE), StandardCharsets.UTF_8));
        String line;
        while ((line = reader.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            String[] pair = line.split("=");
            if (pair[0].equals("timestamp")) {
                timestamp = Long.parseLong(pair[1]);
            } else {
                rates.put(pair[0], Double.parseDouble(pair[1]));
            }
        }
        reader.close();
        final long quotesTime = timestamp;

        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String source = "USD";
                String query = exchange.getRequestURI().getQuery();
                if (query != null) {
                    for (String param : query.split("&")) {
                        if (param.startsWith("source=")) source = param.substring(7).toUpperCase();
                    }
                }

                StringBuilder json = new StringBuilder();
                if (rates.containsKey(source)) {
                    json.append("{\"success\":true,\"timestamp\":").append(quotesTime)
                            .append(",\"source\":\"").append(source).append("\",\"quotes\":{");
                    String separator = "";
                    for (Map.Entry<String, Double> rate : rates.entrySet()) {
                        BigDecimal quote = new BigDecimal(rate.getValue() / rates.get(source)).round(new MathContext(6));
                        json.append(separator).append("\"").append(source).append(rate.getKey()).append("\":")
                                .append(quote.stripTrailingZeros().toPlainString());
                        separator = ",";
                    }
                    json.append("}}");
                } else {
                    json.append("{\"success\":false,\"error\":{\"code\":201,\"type\":\"invalid_source_currency\",")
                            .append("\"info\":\"Unknown source currency.\"}}");
                }

                byte[] body = json.toString().getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
                exchange.sendResponseHeaders(200, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
        System.out.println("Currency service replacement: http://127.0.0.1:" + server.getAddress().getPort()
                + "/api/live?format=1&access_key=local");
    }
}
