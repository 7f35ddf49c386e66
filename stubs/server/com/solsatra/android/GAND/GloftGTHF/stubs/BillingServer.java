// Stands in for the billing server that iab/ServerInfo and iab/GLOFTHelper talk to (its link is the
// BILLING_LINK setting): an HTTP server on 127.0.0.1 that serves the catalogue it is given on GET and
// answers each purchase POST "UNPAID", unless the test itself has called setPaid(true).
package com.solsatra.android.GAND.GloftGTHF.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Vector;

public class BillingServer implements HttpHandler {
    public final List<String> purchases = new Vector<String>(); // the bodies of the purchase requests
    private final String catalogue;
    private volatile boolean paid = false;
    private HttpServer server;

    public BillingServer(String catalogue) throws Exception {
        this.catalogue = catalogue;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this);
        server.start();
    }

    public String getLink() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void setPaid(boolean paid) {
        this.paid = paid;
    }

    public void stop() {
        server.stop(0);
    }

    public void handle(HttpExchange exchange) throws java.io.IOException {
        String answer = catalogue;
        if ("POST".equals(exchange.getRequestMethod())) {
            InputStream in = exchange.getRequestBody();
            purchases.add(new String(in.readAllBytes(), "UTF-8"));
            answer = paid ? "PAID" : "UNPAID";
        }
        byte[] body = answer.getBytes("UTF-8");
        exchange.sendResponseHeaders(200, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }
}
