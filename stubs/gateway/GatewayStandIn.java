/*
 * STAND-IN for the payment gateway, which can't be had here; it is not the real gateway.
 * It writes a merchant's resource.cgn for the terminal aliases it is started with, encoded with
 * SecureResource's own key and XOR code, and serves the four XML servlets that the plug-ins post
 * to, on 127.0.0.1 only, over HTTPS with the JDK's HTTP server. Its certificate is a self-signed one
 * that keytool makes afresh at each start, in <resource folder>/gateway.p12 (store password
 * "changeit"); a client trusts it with -Djavax.net.ssl.trustStore=<that file>. As a billing stand-in
 * it answers every payment unpaid (NOT CAPTURED, responsecode 05); only a test's own call to
 * setApprove(true) makes it approve.
 *
 * Usage: java gateway.GatewayStandIn <resource folder> <port, 0 for any free one> <alias> [<alias> ...]
 */
package gateway;

import com.soltavio.commerce.gateway.plugins.SecureResource;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class GatewayStandIn
{
    private static final String ADDRESS = "127.0.0.1";
    private static final String CONTEXT = "gateway";
    private static final String XML_MAP = "TRAN_TranPortalVER_1.xml";
    private static final String[] ECHOED = {"trackid", "udf1", "udf2", "udf3", "udf4", "udf5"};
    public static final String STORE_PASSWORD = "changeit";

    private final HttpsServer server;
    private final Map<String, String> passwords = new HashMap<String, String>();
    private final Map<String, Map<String, String>> enrollments = new HashMap<String, Map<String, String>>();
    private final AtomicLong sequence = new AtomicLong(System.currentTimeMillis() % 100000000L);
    private final SecureRandom random = new SecureRandom();
    private volatile boolean approve = false;
    private volatile String reply = null;

    public static void main(String[] args) throws Exception
    {
        if (args.length < 3)
        {
            System.out.println("Usage: java gateway.GatewayStandIn <resource folder> <port, 0 for any free one> <alias> [<alias> ...]");
            return;
        }
        GatewayStandIn gateway = new GatewayStandIn(new File(args[0]), Integer.parseInt(args[1]), Arrays.copyOfRange(args, 2, args.length));
        System.out.println("Gateway stand-in serving https://" + ADDRESS + ":" + gateway.getPort() + "/" + CONTEXT
                + "/servlet/ with " + new File(args[0], "resource.cgn").getPath() + " and certificate " + new File(args[0], "gateway.p12").getPath());
    }

    public GatewayStandIn(File folder, int port, String... aliases) throws Exception
    {
        server = HttpsServer.create(new InetSocketAddress(ADDRESS, port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(newCertificate(new File(folder, "gateway.p12"))));
        writeResource(folder, aliases);
        for (final String servlet : new String[] {"TranPortalXMLServlet", "MPIVerifyEnrollmentXMLServlet",
                "MPIPayerAuthenticationXMLServlet", "UniversalXMLServlet"})
        {
            server.createContext("/" + CONTEXT + "/servlet/" + servlet, new HttpHandler()
            {
                public void handle(HttpExchange exchange) throws IOException
                {
                    reply(exchange, servlet);
                }
            });
        }
        server.start();
    }

    public int getPort()
    {
        return server.getAddress().getPort();
    }

    /** Only a test calls this: with true, payments are approved (CAPTURED, responsecode 00). */
    public void setApprove(boolean approve)
    {
        this.approve = approve;
    }

    /** Only a test calls this: every servlet answers with this text as it is, until it is set back to null. */
    public void setReply(String reply)
    {
        this.reply = reply;
    }

    public void stop()
    {
        server.stop(0);
    }

    /** Makes a new self-signed certificate for 127.0.0.1 in the given file, with keytool, and serves it. */
    private static SSLContext newCertificate(File file) throws Exception
    {
        file.getParentFile().mkdirs();
        file.delete();
        Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
                "-genkeypair", "-alias", "gateway", "-keyalg", "EC", "-dname", "CN=" + ADDRESS, "-ext", "SAN=IP:" + ADDRESS,
                "-validity", "30", "-storetype", "PKCS12", "-keystore", file.getPath(), "-storepass", STORE_PASSWORD)
                .redirectErrorStream(true).start();
        String output = new String(readAll(keytool.getInputStream()), "UTF-8");
        if (keytool.waitFor() != 0)
            throw new IOException("keytool failed: " + output);

        KeyStore store = KeyStore.getInstance("PKCS12");
        FileInputStream in = new FileInputStream(file);
        store.load(in, STORE_PASSWORD.toCharArray());
        in.close();
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, STORE_PASSWORD.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        return context;
    }

    /** Writes folder/resource.cgn: a zip of one XOR'd entry per alias and the XML map, XOR'd whole. */
    private void writeResource(File folder, String[] aliases) throws Exception
    {
        SecureResource secureResource = new SecureResource();
        Method setupKey = SecureResource.class.getDeclaredMethod("setupKey");
        Method simpleXOR = SecureResource.class.getDeclaredMethod("simpleXOR", byte[].class);
        setupKey.setAccessible(true);
        simpleXOR.setAccessible(true);
        setupKey.invoke(secureResource);

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(bytes);
        for (int i = 0; i < aliases.length; i++)
        {
            String id = String.valueOf(1000 + i);
            String password = newNumber(8);
            passwords.put(id, password);
            String settings = "<id>" + id + "</id><password>" + password + "</password><passwordhash>" + sha256(password)
                    + "</passwordhash><webaddress>" + ADDRESS + "</webaddress><port>" + getPort() + "</port><context>"
                    + CONTEXT + "</context>";
            zip.putNextEntry(new ZipEntry(aliases[i] + ".xml"));
            zip.write((byte[]) simpleXOR.invoke(secureResource, (Object) settings.getBytes("UTF-8")));
        }
        String request = "";
        for (String field : new String[] {"id", "password", "passwordhash", "card", "cvv2", "expyear", "expmonth", "expday",
                "action", "type", "currencycode", "trackid", "amt", "udf1", "zip", "member", "addr"})
        {
            request += "<" + field + "/>";
        }
        String map = "<transaction name=\"TranPortal\" version=\"1\"><request>" + request + "</request>"
                + "<response type=\"result\"><result/><auth/><ref/><postdate/><tranid/><trackid/><udf1/><responsecode/></response>"
                + "<response type=\"error\"><error_code_tag/><error_text/></response></transaction>";
        zip.putNextEntry(new ZipEntry(XML_MAP));
        zip.write((byte[]) simpleXOR.invoke(secureResource, (Object) map.getBytes("UTF-8")));
        zip.close();

        folder.mkdirs();
        FileOutputStream out = new FileOutputStream(new File(folder, "resource.cgn"));
        out.write((byte[]) simpleXOR.invoke(secureResource, (Object) bytes.toByteArray()));
        out.close();
    }

    private void reply(HttpExchange exchange, String servlet) throws IOException
    {
        byte[] body = readAll(exchange.getRequestBody());
        // e24VbVPlugin sends its message with writeUTF, two length bytes first; the others send UTF-8 XML as it is
        String request = body.length > 0 && body[0] != '<'
                ? new DataInputStream(new ByteArrayInputStream(body)).readUTF()
                : new String(body, "UTF-8");
        // the fields are the elements that hold text; a message that is not well-formed XML is refused
        Map<String, String> fields = new HashMap<String, String>();
        Map<String, String> answer;
        try
        {
            NodeList elements = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(
                    ("<message>" + request.replaceFirst("^<\\?xml[^>]*\\?>", "") + "</message>").getBytes("UTF-8")))
                    .getElementsByTagName("*");
            for (int i = 0; i < elements.getLength(); i++)
            {
                Element element = (Element) elements.item(i);
                if (element.getElementsByTagName("*").getLength() == 0 && !fields.containsKey(element.getTagName()))
                    fields.put(element.getTagName(), element.getTextContent());
            }
            answer = answer(servlet, fields);
        }
        catch (Exception e)
        {
            answer = error("GW003", "Malformed XML request");
        }

        String text = "";
        for (Map.Entry<String, String> field : answer.entrySet())
            text += "<" + field.getKey() + ">" + escape(field.getValue()) + "</" + field.getKey() + ">";
        // both parseSimpleXML start after the first "<response" tag, which <responsecode> would match too
        if (!servlet.equals("UniversalXMLServlet"))
            text = "<response>" + text + "</response>";
        else
        {
            Matcher transaction = Pattern.compile("<transaction[^>]*>").matcher(request);
            text = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + (transaction.find() ? transaction.group() : "<transaction>")
                    + "<response type=\"" + (answer.containsKey("error_code_tag") ? "error" : "result") + "\">" + text
                    + "</response></transaction>";
        }
        byte[] out = (reply != null ? reply : text).getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "text/xml");
        exchange.sendResponseHeaders(200, out.length);
        OutputStream stream = exchange.getResponseBody();
        stream.write(out);
        stream.close();
    }

    private synchronized Map<String, String> answer(String servlet, Map<String, String> request)
    {
        String id = request.containsKey("id") ? request.get("id") : request.get("ID");
        if (id == null || !passwords.containsKey(id) || !passwords.get(id).equals(request.get("password")))
            return error("GW001", "Invalid terminal id or password");

        if (servlet.equals("MPIPayerAuthenticationXMLServlet"))
        {
            Map<String, String> enrollment = enrollments.get(request.get("paymentid"));
            if (enrollment == null)
                return error("GW004", "Unknown payment id");
            if (isEmpty(request.get("PARes")))
                return error("GW005", "PARes is required");
            enrollments.remove(request.get("paymentid"));
            return payment(enrollment);
        }
        if (isEmpty(request.get("amt")) || (isEmpty(request.get("card")) && isEmpty(request.get("transid"))))
            return error("GW002", "Card number and amount are required");
        if (!servlet.equals("MPIVerifyEnrollmentXMLServlet"))
            return payment(request);

        String paymentId = String.valueOf(sequence.incrementAndGet());
        enrollments.put(paymentId, request);
        Map<String, String> answer = new LinkedHashMap<String, String>();
        answer.put("result", "ENROLLED");
        answer.put("url", "https://" + ADDRESS + ":" + getPort() + "/" + CONTEXT + "/acs");
        answer.put("PAReq", newNumber(32));
        answer.put("paymentid", paymentId);
        echo(request, answer);
        return answer;
    }

    private Map<String, String> payment(Map<String, String> request)
    {
        Map<String, String> answer = new LinkedHashMap<String, String>();
        answer.put("result", approve ? "CAPTURED" : "NOT CAPTURED");
        answer.put("auth", newNumber(6));
        answer.put("ref", String.valueOf(sequence.incrementAndGet()));
        answer.put("postdate", new SimpleDateFormat("MMdd").format(new Date()));
        answer.put("tranid", String.valueOf(sequence.incrementAndGet()));
        echo(request, answer);
        answer.put("responsecode", approve ? "00" : "05");
        return answer;
    }

    private static void echo(Map<String, String> request, Map<String, String> answer)
    {
        for (String field : ECHOED)
        {
            if (request.containsKey(field))
                answer.put(field, request.get(field));
        }
    }

    private static Map<String, String> error(String code, String text)
    {
        Map<String, String> answer = new LinkedHashMap<String, String>();
        answer.put("error_code_tag", code);
        answer.put("error_text", "!ERROR!-" + code + "-" + text);
        return answer;
    }

    private static String escape(String value)
    {
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static boolean isEmpty(String value)
    {
        return value == null || value.length() == 0;
    }

    private String newNumber(int digits)
    {
        String number = "";
        for (int i = 0; i < digits; i++)
            number += random.nextInt(10);
        return number;
    }

    private static String sha256(String text) throws Exception
    {
        String hex = "";
        for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes("UTF-8")))
            hex += String.format("%02x", b);
        return hex;
    }

    private static byte[] readAll(InputStream in) throws IOException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int count;
        while ((count = in.read(buffer)) != -1)
            out.write(buffer, 0, count);
        return out.toByteArray();
    }
}
