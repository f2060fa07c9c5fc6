// Stand-in for the company's server, which can't be had here: a small working replacement on
// the JDK's com.sun.net.httpserver. It serves the app's requests from its data (employees and
// service orders, see stubs/data), keeps the records, photos and signatures that the app sends,
// and answers JSON as the app reads it.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class StandInServer {
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("dd/MM/yyyy");
    private static final String LATIN = "ISO-8859-1";

    private final HttpServer http;
    public final Path received;
    /** code -> code;password;name;active (1/0);maps (1/0) */
    private final Map<String, String[]> employees = new HashMap<>();
    /** osid;employee;day (days from today);attempt;client;address;time;tipo */
    private final List<String[]> orders = new ArrayList<>();
    public final Set<String> finished = ConcurrentHashMap.newKeySet();
    /** device id -> employee code, from login to disconnect */
    public final Map<String, String> sessions = new ConcurrentHashMap<>();
    /** device id -> employee code, registered from Funcionario */
    public final Map<String, String> devices = new ConcurrentHashMap<>();

    public StandInServer(int port, List<String> employeeLines, List<String> orderLines, Path received) throws IOException {
        for (String line : employeeLines) {
            if (!line.isBlank()) {
                String[] e = line.split(";", -1);
                employees.put(e[0], e);
            }
        }
        for (String line : orderLines) {
            if (!line.isBlank()) {
                orders.add(line.split(";", -1));
            }
        }
        this.received = received;
        Files.createDirectories(received);
        http = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public void stop() {
        http.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        Map<String, String> p = new HashMap<>();
        Map<String, byte[]> uploads = new HashMap<>();
        readForm(ex.getRequestURI().getRawQuery(), p);
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        byte[] body = ex.getRequestBody().readAllBytes();
        if (type.startsWith("multipart/form-data")) {
            readMultipart(body, type.substring(type.indexOf("boundary=") + 9), p, uploads);
        } else {
            readForm(new String(body, StandardCharsets.UTF_8), p);
        }
        String answer;
        try {
            answer = toJson(answer(p, uploads, "http://" + ex.getRequestHeaders().getFirst("Host") + ex.getRequestURI().getPath()));
        } catch (RuntimeException e) {
            answer = toJson(Map.of("success", 0, "message", "Erro: " + e, "data", LocalDate.now().format(DATE)));
        }
        byte[] out = answer.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(200, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private Map<String, Object> answer(Map<String, String> p, Map<String, byte[]> uploads, String self) throws IOException {
        Map<String, Object> r = new LinkedHashMap<>();
        String func = p.getOrDefault("FUNC", "");
        String[] employee = employees.get(p.getOrDefault(func.isEmpty() ? "id" : "IDFUNC", ""));
        String today = LocalDate.now().format(DATE);
        if (func.equals("AUTENTICATE")) {
            if (employee == null) {
                return message(r, 2, "Funcionário não cadastrado");
            } else if (!employee[1].equals(p.get("PWD"))) {
                return message(r, 3, "Senha incorreta");
            } else if (!employee[3].equals("1")) {
                return message(r, 4, "Funcionário inativo");
            }
            sessions.put(p.getOrDefault("IMEI", ""), employee[0]);
            message(r, 1, "Bem-vindo, " + employee[2]);
            r.put("name", employee[2]);
            r.put("date", today);
            r.put("url", self);
            r.put("MAPS", Integer.parseInt(employee[4]));
        } else if (func.equals("LIST") || func.equals("PEND")) {
            r.put("data", today);
            if (employee == null) {
                return message(r, 0, "Funcionário não encontrado");
            } else if (!employee[3].equals("1")) {
                return message(r, 11, "Funcionário inativo");
            }
            boolean pend = func.equals("PEND");
            LocalDate day = pend && p.containsKey("DATE") ? LocalDate.parse(p.get("DATE"), DATE) : LocalDate.now();
            r.put("data", day.format(DATE));
            List<Map<String, Object>> list = new ArrayList<>();
            StringBuilder route = new StringBuilder("https://www.google.com/maps/dir");
            for (String[] o : orders) {
                if (o[1].equals(employee[0]) && LocalDate.now().plusDays(Integer.parseInt(o[2])).equals(day)
                        && !(pend && finished.contains(o[0]))) {
                    Map<String, Object> row = new LinkedHashMap<>();
                    row.put("osid", o[0]);
                    row.put("tentativa", o[3]);
                    row.put("os", o[0]);
                    row.put("cliente", o[4]);
                    row.put("endereco", o[5]);
                    row.put("hora", o[6]);
                    row.put("fechado", finished.contains(o[0]) ? "Finalizada" : o[7]);
                    list.add(row);
                    route.append('/').append(URLEncoder.encode(o[5], StandardCharsets.UTF_8));
                }
            }
            r.put("funcionario", employee[2]);
            if (list.isEmpty()) {
                return message(r, 2, "Nenhuma ordem de serviço em " + day.format(DATE));
            }
            r.put("success", 1);
            r.put("func", employee[0]);
            r.put("URI", route.toString());
            r.put("lista_os", list);
        } else if (func.equals("DISCONNECT")) {
            sessions.remove(p.getOrDefault("IMEI", ""));
            r.put("success", 10);
        } else if (p.containsKey("JSON")) {
            String osid = p.getOrDefault("save", "");
            if (!knownOrder(osid)) {
                return message(r, 0, "OS não encontrada: " + osid);
            }
            Files.write(received.resolve("snd_" + osid + ".txt"), toJson(new LinkedHashMap<>(p)).getBytes(StandardCharsets.UTF_8));
            finished.add(osid);
            message(r, 1, "Registro recebido");
        } else if (!uploads.isEmpty()) {
            for (Map.Entry<String, byte[]> upload : uploads.entrySet()) {
                String name = Path.of(upload.getKey()).getFileName().toString();
                if (!name.matches("(pict|sign)_[^.]+\\.jpg") || !knownOrder(name.substring(5, name.length() - 4))) {
                    return message(r, 0, "Arquivo não reconhecido: " + name);
                }
                Files.write(received.resolve(name), upload.getValue());
            }
            message(r, 1, "Arquivo recebido");
        } else if (p.containsKey("nome") && p.containsKey("id")) {
            if (employee == null) {
                return message(r, 0, "Funcionário não encontrado");
            }
            devices.put(p.getOrDefault("IMEI", ""), employee[0]);
            message(r, 1, "Aparelho registrado para " + employee[2]);
        } else {
            message(r, 0, "Requisição não reconhecida");
        }
        return r;
    }

    private boolean knownOrder(String osid) {
        return orders.stream().anyMatch(o -> o[0].equals(osid));
    }

    private static Map<String, Object> message(Map<String, Object> r, int success, String message) {
        r.put("success", success);
        r.put("message", message);
        return r;
    }

    private static void readForm(String form, Map<String, String> p) {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                p.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
    }

    /** Each part's bytes are kept whole by reading the body as ISO-8859-1 text. */
    private static void readMultipart(byte[] body, String boundary, Map<String, String> p, Map<String, byte[]> uploads)
            throws IOException {
        String text = new String(body, LATIN);
        for (String part : text.split("--" + boundary.replace("\"", ""))) {
            int end = part.indexOf("\r\n\r\n");
            if (end < 0 || !part.endsWith("\r\n")) {
                continue;
            }
            String head = part.substring(0, end);
            String content = part.substring(end + 4, part.length() - 2);
            String name = attribute(head, "name");
            String filename = attribute(head, "filename");
            if (filename != null) {
                uploads.put(filename, content.getBytes(LATIN));
            } else if (name != null) {
                p.put(name, new String(content.getBytes(LATIN), StandardCharsets.UTF_8));
            }
        }
    }

    private static String attribute(String head, String key) {
        int at = head.indexOf("; " + key + "=\"");
        return at < 0 ? null : head.substring(at + key.length() + 4, head.indexOf('"', at + key.length() + 4));
    }

    private static String toJson(Object value) {
        if (value instanceof Map) {
            StringBuilder sb = new StringBuilder("{");
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                sb.append(sb.length() > 1 ? "," : "").append(toJson(e.getKey())).append(':').append(toJson(e.getValue()));
            }
            return sb.append('}').toString();
        } else if (value instanceof List) {
            StringBuilder sb = new StringBuilder("[");
            for (Object o : (List<?>) value) {
                sb.append(sb.length() > 1 ? "," : "").append(toJson(o));
            }
            return sb.append(']').toString();
        } else if (value instanceof Number) {
            return value.toString();
        }
        return "\"" + value.toString().replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") + "\"";
    }
}
