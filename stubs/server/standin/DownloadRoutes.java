// Stand-in for the file host the SDK downloads game content from.
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

/**
 * GET /download/NAME serves stubs/server/data/download/NAME. A "Range: bytes=N-" header gets the
 * rest of the file from byte N as 206 Partial Content; a missing file is 404.
 */
class DownloadRoutes {

    static void register(StandInServer server) {
        server.route("/download/", DownloadRoutes::serve);
    }

    private static void serve(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/download/".length());
        File file = new File(new File(StandInServer.DATA, "download"), name);
        if (!file.isFile()) {
            StandInServer.send(exchange, 404, "text/plain", new byte[0]);
            return;
        }

        byte[] data = StandInServer.dataFile("download/" + name);
        String range = exchange.getRequestHeaders().getFirst("Range");
        if (range != null) {
            int from = Integer.parseInt(range.substring("bytes=".length(), range.length() - 1));
            exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (data.length - 1) + "/" + data.length);
            StandInServer.send(exchange, 206, "application/octet-stream", Arrays.copyOfRange(data, from, data.length));
        } else {
            StandInServer.send(exchange, 200, "application/octet-stream", data);
        }
    }
}
