/*
 * Part of the stand-ins for outside servers (S3StandIn, CredentialsStandIn): a minimal HTTP/1.1
 * server on loopback. It keeps response header names as written: JetS3t reads some of them
 * case-sensitively ("Last-Modified"), and com.sun.net.httpserver rewrites them ("Last-modified").
 */
package standin;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

public abstract class HttpStandIn
{
    private final ServerSocket serverSocket;

    protected HttpStandIn(int port) throws IOException
    {
        serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(this::accept, getClass().getSimpleName());
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public int getPort()
    {
        return serverSocket.getLocalPort();
    }

    protected static class Request
    {
        String method;
        String path;
        final Map<String, String> query = new HashMap<>();
        final Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        byte[] body;
    }

    protected static class Response
    {
        final int status;
        final Map<String, String> headers = new LinkedHashMap<>();
        byte[] body = new byte[0];

        Response(int status)
        {
            this.status = status;
        }

        Response(int status, String contentType, String body)
        {
            this(status);
            headers.put("Content-Type", contentType);
            this.body = body.getBytes(StandardCharsets.UTF_8);
        }
    }

    protected abstract Response handle(Request request) throws Exception;

    private void accept()
    {
        while (!serverSocket.isClosed()) {
            try {
                Socket socket = serverSocket.accept();
                Thread connection = new Thread(() -> serve(socket));
                connection.setDaemon(true);
                connection.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    /**
     * Serves the requests of one connection in turn until the client closes it.
     */
    private void serve(Socket socket)
    {
        try (socket) {
            InputStream in = new BufferedInputStream(socket.getInputStream());
            OutputStream out = new BufferedOutputStream(socket.getOutputStream());
            // A Connection: close request header is not honoured, as HTTP/1.1 asks of a server;
            // the connection stays open until the client closes it.
            for (String line; (line = readLine(in)) != null && !line.isEmpty(); ) {
                Request request = new Request();
                String[] requestLine = line.split(" ");
                request.method = requestLine[0];
                URI uri = new URI(requestLine[1]);
                request.path = uri.getPath();
                if (uri.getRawQuery() != null) {
                    for (String pair : uri.getRawQuery().split("&")) {
                        String[] nameValue = pair.split("=", 2);
                        request.query.put(decode(nameValue[0]), nameValue.length > 1 ? decode(nameValue[1]) : "");
                    }
                }
                for (String header; !(header = readLine(in)).isEmpty(); ) {
                    int colon = header.indexOf(':');
                    request.headers.put(header.substring(0, colon).trim(), header.substring(colon + 1).trim());
                }
                if ("100-continue".equalsIgnoreCase(request.headers.get("Expect"))) {
                    out.write("HTTP/1.1 100 Continue\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                    out.flush();
                }
                // Only a Content-Length body is read. A chunked Transfer-Encoding body, which
                // HTTP/1.1 servers must accept, is not decoded here.
                request.body = in.readNBytes(Integer.parseInt(request.headers.getOrDefault("Content-Length", "0")));

                Response response;
                try {
                    response = handle(request);
                } catch (Exception e) {
                    response = new Response(500, "text/plain", e.toString());
                }
                response.headers.putIfAbsent("Content-Length", String.valueOf(response.body.length));
                StringBuilder head = new StringBuilder("HTTP/1.1 " + response.status + " " + reason(response.status) + "\r\n");
                response.headers.forEach((name, value) -> head.append(name).append(": ").append(value).append("\r\n"));
                out.write(head.append("\r\n").toString().getBytes(StandardCharsets.UTF_8));
                if (!request.method.equals("HEAD")) {
                    out.write(response.body);
                }
                out.flush();
            }
        } catch (Exception e) {
            // the client went away
        }
    }

    private static String reason(int status)
    {
        // Only 404 and 403 get their standard reason phrases; every status under 300 is sent as OK
        // and every other one as Error.
        return status < 300 ? "OK" : status == 404 ? "Not Found" : status == 403 ? "Forbidden" : "Error";
    }

    private static String decode(String s)
    {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    private static String readLine(InputStream in) throws IOException
    {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int b; (b = in.read()) != '\n'; ) {
            if (b == -1) {
                return line.size() == 0 ? null : line.toString(StandardCharsets.ISO_8859_1);
            }
            if (b != '\r') {
                line.write(b);
            }
        }
        return line.toString(StandardCharsets.ISO_8859_1);
    }
}
