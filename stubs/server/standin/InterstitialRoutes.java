// Stand-in for the interstitial scenario service: scenarios per placement, their images, transition tracking.
package standin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

/**
 * GET /scenario/v1/scenario?user=RAVEID:raveid&gametoken=..&placement=..: the file
 * data/interstitial_PLACEMENT.json, with VAR_SERVER replaced by this server's address.
 * GET /scenario/v1/images/WxH.png: a solid PNG of that size.
 * POST /scenario/v1/transitions/ID: records the id; GET /scenario/v1/transitions lists them.
 */
class InterstitialRoutes {

    private static final Pattern SIZE = Pattern.compile("/scenario/v1/images/(\\d{1,4})x(\\d{1,4})\\.png");

    static void register(StandInServer server) {
        server.route("/scenario/v1/scenario", exchange -> {
            Map<String, String> q = StandInServer.query(exchange);
            String user = q.getOrDefault("user", "");
            String token = q.get("gametoken");
            if (!user.endsWith(":raveid") || user.length() == ":raveid".length() || user.startsWith("null:")
                    || token == null || token.isEmpty() || token.equals("null")) {
                StandInServer.json(exchange, 401, "{\"error\":\"user and gametoken required\"}");
                return;
            }
            File file = new File(StandInServer.DATA, "interstitial_" + q.get("placement") + ".json");
            if (!q.getOrDefault("placement", "").matches("[a-z0-9_]+") || !file.isFile()) {
                StandInServer.json(exchange, 404, "{\"error\":\"unknown placement\"}");
                return;
            }
            String host = "http://" + exchange.getRequestHeaders().getFirst("Host");
            String scenario = new String(StandInServer.dataFile(file.getName()), StandardCharsets.UTF_8);
            StandInServer.json(exchange, 200, scenario.replace("VAR_SERVER", host));
        });
        server.route("/scenario/v1/images/", exchange -> {
            Matcher m = SIZE.matcher(exchange.getRequestURI().getPath());
            if (!m.matches()) {
                StandInServer.send(exchange, 404, "text/plain", "no such image".getBytes(StandardCharsets.UTF_8));
                return;
            }
            StandInServer.send(exchange, 200, "image/png", png(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2))));
        });
        List<String> transitions = new ArrayList<>();
        server.route("/scenario/v1/transitions", exchange -> {
            String path = exchange.getRequestURI().getPath();
            synchronized (transitions) {
                if (exchange.getRequestMethod().equals("POST") && path.startsWith("/scenario/v1/transitions/")
                        && StandInServer.query(exchange).containsKey("gametoken")) {
                    transitions.add(path.substring("/scenario/v1/transitions/".length()));
                    StandInServer.json(exchange, 200, "{}");
                } else {
                    StandInServer.send(exchange, 200, "text/plain", String.join("\n", transitions).getBytes(StandardCharsets.UTF_8));
                }
            }
        });
    }

    // A grey RGB PNG of the given size.
    static byte[] png(int width, int height) throws java.io.IOException {
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        try (DeflaterOutputStream z = new DeflaterOutputStream(raw)) {
            byte[] row = new byte[1 + width * 3];
            java.util.Arrays.fill(row, 1, row.length, (byte) 0x80);
            for (int y = 0; y < height; y++) {
                z.write(row);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(width).putInt(height).put(new byte[] {8, 2, 0, 0, 0}).array());
        chunk(out, "IDAT", raw.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
        byte[] typeBytes = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(typeBytes);
        crc.update(data);
        out.writeBytes(ByteBuffer.allocate(4).putInt(data.length).array());
        out.writeBytes(typeBytes);
        out.writeBytes(data);
        out.writeBytes(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }
}
