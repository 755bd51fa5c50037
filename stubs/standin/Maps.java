// Stand-in for the maps host (maps.googleapis.com) that ImageCache asks for a location's static map
// picture and its address; that host can't be reached here, and its renderer and geocoder are not
// rebuilt. It answers those two requests itself: a plain PNG of the asked size with a marker at its
// centre, and geocoder JSON whose formatted_address is the asked coordinates as text. The program
// reaches it through the JVM's HTTP proxy settings (http.proxyHost, http.proxyPort) pointed at this
// machine; it starts with the stand-in server.
package standin;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

class Maps {

    /** Listens on http.proxyPort when http.proxyHost names this machine. */
    static void startIfSet() {
        String host = System.getProperty("http.proxyHost"), port = System.getProperty("http.proxyPort");
        if (host == null || port == null)
            return;
        try {
            if (!InetAddress.getByName(host).isLoopbackAddress())
                return;
            HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(port)), 0);
            http.createContext("/maps/api/staticmap", Maps::staticMap);
            http.createContext("/maps/api/geocode/json", Maps::geocode);
            http.start();
        } catch (IOException e) {
            System.err.println("maps stand-in not started on " + host + ":" + port + ": " + e);
        }
    }

    static Map<String, String> query(HttpExchange ex) {
        Map<String, String> q = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw != null)
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0)
                    q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        return q;
    }

    static void reply(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }

    /** size=WxH: a plain picture of that size with a red marker at its centre. */
    static void staticMap(HttpExchange ex) throws IOException {
        String[] size = query(ex).getOrDefault("size", "").split("x");
        int w, h;
        try {
            w = Integer.parseInt(size[0]);
            h = Integer.parseInt(size[1]);
        } catch (RuntimeException e) {
            reply(ex, 400, "text/plain", "size=WxH is required".getBytes(StandardCharsets.UTF_8));
            return;
        }
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(0xE8E4DC));
        g.fillRect(0, 0, w, h);
        g.setColor(Color.RED);
        g.fillOval(w / 2 - 8, h / 2 - 8, 16, 16);
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(img, "png", png);
        reply(ex, 200, "image/png", png.toByteArray());
    }

    /** latlng=LAT,LNG: the coordinates as the address, for example "55.7558 N, 37.6173 E". */
    static void geocode(HttpExchange ex) throws IOException {
        String[] latlng = query(ex).getOrDefault("latlng", "").split(",");
        double lat, lng;
        try {
            lat = Double.parseDouble(latlng[0].trim());
            lng = Double.parseDouble(latlng[1].trim());
        } catch (RuntimeException e) {
            reply(ex, 400, "application/json", "{\n   \"results\" : [],\n   \"status\" : \"INVALID_REQUEST\"\n}\n".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String address = Math.abs(lat) + (lat < 0 ? " S, " : " N, ") + Math.abs(lng) + (lng < 0 ? " W" : " E");
        String json = "{\n   \"results\" : [\n      {\n         \"formatted_address\" : \"" + address + "\",\n"
                + "         \"geometry\" : { \"location\" : { \"lat\" : " + lat + ", \"lng\" : " + lng + " } }\n      }\n   ],\n"
                + "   \"status\" : \"OK\"\n}\n";
        reply(ex, 200, "application/json", json.getBytes(StandardCharsets.UTF_8));
    }
}
