// Stand-in for the pay server's unified-order endpoint, which can't be had here: a small HTTP
// server on 127.0.0.1 that answers a posted <xml> order with a prepay id. It never reports a payment.
package com.teltarix.pay.stub;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;

public class UnifiedOrderServer {
    private final HttpServer server;

    public UnifiedOrderServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/pay/unifiedorder", exchange -> {
            byte[] answer;
            try (InputStream in = exchange.getRequestBody()) {
                answer = answer(in.readAllBytes()).getBytes(StandardCharsets.UTF_8);
            }
            exchange.sendResponseHeaders(200, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
    }

    public static String prepayId(String outTradeNo) {
        return "prepay_" + outTradeNo;
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/pay/unifiedorder";
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private static String answer(byte[] body) {
        try {
            Element order = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new ByteArrayInputStream(body)).getDocumentElement();
            String outTradeNo = field(order, "out_trade_no");
            // This only checks that out_trade_no, total_fee and sign are present and not empty;
            // the sign is never verified, unlike the real unified-order endpoint, which rejects a
            // wrongly signed order.
            if (!outTradeNo.isEmpty() && !field(order, "total_fee").isEmpty() && !field(order, "sign").isEmpty()) {
                return "<xml><return_code>SUCCESS</return_code><result_code>SUCCESS</result_code>"
                        + "<prepay_id>" + prepayId(outTradeNo) + "</prepay_id></xml>";
            }
        } catch (Exception e) {
            // not an order: answered FAIL below
        }
        return "<xml><return_code>FAIL</return_code></xml>";
    }

    private static String field(Element order, String name) {
        return order.getElementsByTagName(name).getLength() == 0 ? ""
                : order.getElementsByTagName(name).item(0).getTextContent();
    }
}
