// Stand-in for the bonus-card SOAP server (http://bonus-server.example:707/PaymentOFbonuses.asmx)
// that SoapClient and BonusCheckTask call; written from what they send and read. It keeps card
// bonus balances (in kopecks) and the cheques it confirmed. Operations: CheckBonuss, CheckPaySumm,
// CheckRetSum, Paid, Returned, Canceled; the reply holds status (0 = ok) or Info with the error.
// Start: java -cp <classpath> standin.BonusServer [port] [card=balance ...]
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public final class BonusServer {
    /** Card number to bonus balance in kopecks. */
    public final Map<String, Long> balances = new LinkedHashMap<>();
    /** Each confirmed cheque: id - 1 is its index; {card, bonus spent}. */
    private final List<Object[]> cheques = new ArrayList<>();
    /** The operations received, in order, as "Name field=value ...". */
    public final List<String> received = new ArrayList<>();
    private final HttpServer server;

    public BonusServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/PaymentOFbonuses.asmx", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        BonusServer s = new BonusServer(args.length > 0 ? Integer.parseInt(args[0]) : 707);
        for (int i = 1; i < args.length; i++) {
            String[] card = args[i].split("=");
            s.balances.put(card[0], Long.parseLong(card[1]));
        }
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> result = new LinkedHashMap<>();
        String operation = "Unknown";
        try {
            Element body = (Element) namespaceAware().newDocumentBuilder()
                    .parse(new ByteArrayInputStream(DeviceApiServer.readAll(exchange.getRequestBody())))
                    .getDocumentElement().getElementsByTagNameNS("*", "Body").item(0);
            Element request = firstElement(body);
            operation = request.getLocalName();
            Map<String, String> fields = new LinkedHashMap<>();
            for (Node n = request.getFirstChild(); n != null; n = n.getNextSibling()) {
                if (n instanceof Element) {
                    fields.put(n.getLocalName(), n.getTextContent());
                }
            }
            synchronized (this) {
                received.add(operation + " " + fields);
                System.out.println("bonus: " + operation + " " + fields);
                answer(operation, fields, result);
            }
            result.put("status", "0");
        } catch (Exception e) {
            result.clear();
            result.put("status", "1");
            result.put("Info", String.valueOf(e.getMessage()));
        }
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope"
                + " xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body><" + operation
                + "Response xmlns=\"http://tempuri.org/\"><" + operation + "Result>");
        for (Map.Entry<String, String> e : result.entrySet()) {
            xml.append('<').append(e.getKey()).append('>').append(e.getValue().replace("&", "&amp;").replace("<", "&lt;"))
                    .append("</").append(e.getKey()).append('>');
        }
        xml.append("</").append(operation).append("Result></").append(operation).append("Response></soap:Body></soap:Envelope>");
        byte[] data = xml.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "text/xml; charset=utf-8");
        exchange.sendResponseHeaders(200, data.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(data);
        }
    }

    private void answer(String operation, Map<String, String> f, Map<String, String> result) throws Exception {
        switch (operation) {
            case "CheckBonuss":
                result.put("FCH_Bonussum", money(balance(f.get("CardNumber"))));
                break;
            case "CheckPaySumm":
                long balance = balance(f.get("CardNumber"));
                result.put("FCH_Bonussum", money(balance));
                result.put("Sum_Ok", money(Math.min(balance, kopecks(f.get("CheckSum")))));
                break;
            case "CheckRetSum":
                Object[] paid = cheque(f.get("ChequeID"));
                result.put("FCH_Bonussum", money(balance(f.get("CardNumber"))));
                result.put("Sum_Ok", money(Math.min((Long) paid[1], kopecks(f.get("RetSum")))));
                break;
            case "Paid":
                // PaidSum: the part of CheckSum paid by bonus
                long spent = kopecks(f.get("PaidSum"));
                if (spent > balance(f.get("CardNumber"))) {
                    throw new Exception("not enough bonus");
                }
                balances.put(f.get("CardNumber"), balance(f.get("CardNumber")) - spent);
                cheques.add(new Object[] {f.get("CardNumber"), spent});
                result.put("chequeID", String.valueOf(cheques.size()));
                break;
            case "Returned":
                Object[] source = cheque(f.get("ChequeID"));
                // PaidSum: the bonus paid back, negative
                long back = Math.min((Long) source[1], -kopecks(f.get("PaidSum")));
                balances.put(f.get("CardNumber"), balance(f.get("CardNumber")) + back);
                cheques.add(new Object[] {f.get("CardNumber"), -back});
                result.put("chequeID", String.valueOf(cheques.size()));
                break;
            case "Canceled":
                Object[] cancelled = cheque(f.get("ChequeID"));
                balances.put((String) cancelled[0], balance((String) cancelled[0]) + (Long) cancelled[1]);
                cancelled[1] = 0L;
                break;
            default:
                throw new Exception("unknown operation " + operation);
        }
    }

    private long balance(String card) throws Exception {
        Long balance = balances.get(card);
        if (balance == null) {
            throw new Exception("card " + card + " not found");
        }
        return balance;
    }

    private Object[] cheque(String id) throws Exception {
        int index = Integer.parseInt(id) - 1;
        if (index < 0 || index >= cheques.size()) {
            throw new Exception("cheque " + id + " not found");
        }
        return cheques.get(index);
    }

    private static DocumentBuilderFactory namespaceAware() {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        return factory;
    }

    private static Element firstElement(Node parent) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                return (Element) n;
            }
        }
        throw new IllegalArgumentException("empty SOAP body");
    }

    private static long kopecks(String amount) {
        return new BigDecimal(amount.trim()).movePointRight(2).longValueExact();
    }

    private static String money(long kopecks) {
        return BigDecimal.valueOf(kopecks, 2).toPlainString();
    }
}
