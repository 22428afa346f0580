// Stand-in for the Tencent COS service, for tests and the example; not the real service.
// Run: java stubs/CosStub.java <port> <secretId>. Listens on 127.0.0.1, keeps buckets and objects in memory.
// The bucket is the first label of the Host header, the object key is the path; errors come as COS sends them.
import java.io.*;
import java.net.*;
import java.security.MessageDigest;
import java.util.*;

public class CosStub {
    static final Map<String, Map<String, byte[]>> buckets = new HashMap<>();

    public static void main(String[] args) throws Exception {
        try (ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress())) {
            System.out.println("CosStub listening on 127.0.0.1:" + args[0]);
            while (true) {
                try (Socket socket = server.accept()) {
                    serve(socket, args[1]);
                }
            }
        }
    }

    static void serve(Socket socket, String secretId) throws Exception {
        DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
        OutputStream out = socket.getOutputStream();
        String[] request = in.readLine().split(" ");
        Map<String, String> headers = new HashMap<>();
        for (String line; !(line = in.readLine()).isEmpty(); ) {
            int colon = line.indexOf(':');
            headers.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
        }
        byte[] body = new byte[Integer.parseInt(headers.getOrDefault("content-length", "0"))];
        in.readFully(body);
        String bucket = headers.getOrDefault("host", "").split("\\.")[0];
        String key = new URI(request[1]).getPath();
        String auth = headers.getOrDefault("authorization", "");
        Map<String, byte[]> objects = buckets.get(bucket);
        // Only checks that the Authorization header carries this secretId as q-ak; the signature
        // and secretValue are never verified, unlike COS, which rejects a request whose signature
        // does not match.
        if (!auth.contains("q-ak=" + secretId + "&")) {
            error(out, 403, "InvalidAccessKeyId", "The access key Id format you provided is invalid.");
        } else if (request[0].equals("PUT") && key.equals("/")) {
            // Creating a bucket that already exists succeeds here, whereas COS answers with a 409
            // conflict error.
            buckets.putIfAbsent(bucket, new HashMap<>());
            respond(out, 200, "", new byte[0]);
        } else if (objects == null) {
            error(out, 404, "NoSuchBucket", "The specified bucket does not exist.");
        } else if (request[0].equals("PUT")) {
            objects.put(key, body);
            respond(out, 200, etag(body), new byte[0]);
        } else if (!objects.containsKey(key)) {
            error(out, 404, "NoSuchKey", "The specified key does not exist.");
        } else if (request[0].equals("DELETE")) {
            objects.remove(key);
            respond(out, 204, "", new byte[0]);
        } else {
            respond(out, 200, etag(objects.get(key)), objects.get(key));
        }
    }

    static String etag(byte[] data) throws Exception {
        return "ETag: \"" + HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(data)) + "\"\r\n";
    }

    static void error(OutputStream out, int status, String code, String message) throws IOException {
        String xml = "<Error><Code>" + code + "</Code><Message>" + message + "</Message></Error>";
        respond(out, status, "Content-Type: application/xml\r\n", xml.getBytes());
    }

    static void respond(OutputStream out, int status, String extraHeaders, byte[] body) throws IOException {
        String head = "HTTP/1.1 " + status + " " + (status < 300 ? "OK" : "Error") + "\r\nConnection: close\r\n"
                + "Content-Length: " + body.length + "\r\n" + extraHeaders + "\r\n";
        out.write(head.getBytes());
        out.write(body);
    }
}
