/*
 * Stand-in for the app's web service (servicios.example and app.example, port 80), which can't be
 * had here: a small HTTP server on 127.0.0.1:80 doing the work of each endpoint the app calls,
 * with its cities and businesses read from plain data files (stubs/data, or the folder given).
 */
package webservice;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

public class WebServiceStub {
    /** Suggested businesses, pending validation: they are not listed. */
    public static final List<Map<String, String>> sugerencias = new ArrayList<>();
    public static final List<Map<String, String>> comentarios = new ArrayList<>();
    private static HttpServer server;
    private static JsonArray ciudades;
    private static JsonArray comercios;
    private static Path uploads;

    public static void main(String[] args) throws IOException {
        start(Paths.get(args.length > 0 ? args[0] : "stubs/data"));
        System.out.println("Web service stand-in on http://127.0.0.1:80/");
    }

    /** Starts the server, unless it runs already, with the data of the given folder. */
    public static synchronized void start(Path data) throws IOException {
        if (server != null) {
            return;
        }
        ciudades = JsonParser.parseString(Files.readString(data.resolve("ciudades.json"))).getAsJsonArray();
        comercios = JsonParser.parseString(Files.readString(data.resolve("comercios.json"))).getAsJsonArray();
        sugerencias.clear();
        comentarios.clear();
        uploads = Files.createTempDirectory("uploads");
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 80), 0);
        server.createContext("/", WebServiceStub::handle);
        server.start();
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    /** Answers each endpoint by its file name, whatever the path before it. */
    private static synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String name = path.substring(path.lastIndexOf('/') + 1);
        byte[] body = exchange.getRequestBody().readAllBytes();
        Map<String, String> params = form(exchange.getRequestURI().getRawQuery());
        String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        if (type.startsWith("application/x-www-form-urlencoded")) {
            params.putAll(form(new String(body, StandardCharsets.UTF_8)));
        }
        switch (name) {
            case "dondePedimosServiceAllCiudades.php":
                json(exchange, lista("ciudades", ciudades, c -> true));
                break;
            case "dondePedimosServiceAllCiudadesActivas.php":
                json(exchange, lista("ciudades", ciudades, c -> c.get("ACTIVA").getAsBoolean()));
                break;
            case "dondePedimosServiceAllComercios.php":
                json(exchange, lista("comercios", comercios, c -> true));
                break;
            case "dondePedimosServiceComerciosByBusqueda2.php":
                json(exchange, lista("comercios", comercios, c -> c.get("CIUDAD").getAsString().equals(params.get("id_ciudad"))
                        && contienePalabra(c, String.valueOf(params.get("busqueda")))));
                break;
            case "dondePedimosServiceSaveLlamada.php":
                JsonObject llamado = null;
                for (JsonElement c : comercios) {
                    if (c.getAsJsonObject().get("ID").getAsString().equals(params.get("id"))) {
                        llamado = c.getAsJsonObject();
                        llamado.addProperty("CANTLLAMADAS", llamado.get("CANTLLAMADAS").getAsInt() + 1);
                    }
                }
                json(exchange, exito(llamado != null));
                break;
            case "enviarMail.php":
                json(exchange, exito(guardar("Sugerencia pendiente", sugerencias, params, "NOMBRE")));
                break;
            case "enviarMailComentario.php":
                json(exchange, exito(guardar("Comentario", comentarios, params, "COMENTARIO")));
                break;
            case "uploadFileFromAndroid.php":
                responder(exchange, 200, "text/plain", subir(type, body).getBytes(StandardCharsets.UTF_8));
                break;
            default:
                Path file = uploads.resolve(name);
                if (!name.isEmpty() && Files.isRegularFile(file)) {
                    responder(exchange, 200, "image/jpeg", Files.readAllBytes(file));
                } else {
                    responder(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                }
        }
    }

    private static Map<String, String> form(String encoded) {
        Map<String, String> params = new HashMap<>();
        if (encoded != null) {
            for (String pair : encoded.split("&")) {
                String[] kv = pair.split("=", 2);
                if (kv.length == 2) {
                    params.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
                }
            }
        }
        return params;
    }

    private static boolean contienePalabra(JsonObject comercio, String busqueda) {
        String texto = (comercio.get("SERVICIOS").getAsString() + " " + comercio.get("NOMBRE").getAsString()).toLowerCase(Locale.ROOT);
        return Arrays.stream(busqueda.toLowerCase(Locale.ROOT).split("[\\s,]+"))
                .anyMatch(palabra -> !palabra.isEmpty() && texto.contains(palabra));
    }

    private static JsonObject lista(String clave, JsonArray todos, Predicate<JsonObject> filtro) {
        JsonArray elegidos = new JsonArray();
        for (JsonElement e : todos) {
            if (filtro.test(e.getAsJsonObject())) {
                elegidos.add(e);
            }
        }
        JsonObject respuesta = exito(true);
        respuesta.add(clave, elegidos);
        return respuesta;
    }

    private static JsonObject exito(boolean ok) {
        JsonObject respuesta = new JsonObject();
        respuesta.addProperty("success", ok ? 1 : 0);
        return respuesta;
    }

    /** Keeps and prints what was sent, when its required field is there. */
    private static boolean guardar(String que, List<Map<String, String>> donde, Map<String, String> params, String requerido) {
        if (params.getOrDefault(requerido, "").trim().isEmpty()) {
            return false;
        }
        donde.add(params);
        System.out.println(que + ": " + params);
        return true;
    }

    /** Stores the multipart part "uploaded_file" under a new name and gives that name, or "fail". */
    private static String subir(String type, byte[] body) throws IOException {
        String boundary = "\r\n--" + type.replaceAll(".*boundary=([^;]+).*", "$1");
        String text = new String(body, StandardCharsets.ISO_8859_1);
        int part = text.indexOf("name=\"uploaded_file\"");
        if (part < 0) {
            return "fail";
        }
        int start = text.indexOf("\r\n\r\n", part) + 4;
        int end = text.indexOf(boundary, start);
        if (end <= start) {
            return "fail";
        }
        String name = UUID.randomUUID() + ".jpg";
        Files.write(uploads.resolve(name), Arrays.copyOfRange(body, start, end));
        return name;
    }

    private static void json(HttpExchange exchange, JsonObject respuesta) throws IOException {
        responder(exchange, 200, "application/json; charset=utf-8", respuesta.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void responder(HttpExchange exchange, int status, String type, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
