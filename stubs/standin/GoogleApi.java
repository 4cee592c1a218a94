// Stand-in for Google sign-in and Google Drive, which can't be reached from here (the Drive-to-iPhone
// flow of com.cydalin.googlecloud). Two parts under the address of setting_google_api_url:
// - sign-in: the OAuth2 token endpoint (oauth2/token, grant_type=password): signs in an account with
//   its password and answers an access token, as google-oauth-client's token request reads it;
// - Drive v3 (drive/v3/files): lists the signed-in account's files (q with "name contains" and
//   "trashed", the fields asked for) and serves one file's metadata or, with alt=media, its bytes
//   (Range honoured), as the Drive v3 client reads them.
// It knows no account and holds no file until a test's own call puts them there (addAccount, putFile).
package standin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class GoogleApi {
    static final String PREFIX = "/google/";

    static final class DriveFile {
        final String id = UUID.randomUUID().toString().replace("-", "");
        String name;
        byte[] content;
        long modifiedTime;
    }

    /** account e-mail to password */
    private static final Map<String, String> accounts = new HashMap<>();
    /** access token to account e-mail */
    private static final Map<String, String> tokens = new HashMap<>();
    /** account e-mail to its Drive files */
    private static final Map<String, List<DriveFile>> drives = new HashMap<>();

    private GoogleApi() {
    }

    public static void register(StandInServer server) {
        server.handle(PREFIX, GoogleApi::serve);
    }

    // ---- for tests: what only the user's own Google account could hold ----

    /**
     * Creates the Google account [email] with [password] and an empty Drive; for an account that
     * exists, the new password signs it out everywhere (its tokens no longer open Drive).
     */
    public static synchronized void addAccount(String email, String password) {
        accounts.put(email, password);
        tokens.values().removeIf(email::equals);
        drives.put(email, new ArrayList<>());
    }

    /** Puts a file on [email]'s Drive, last modified at [modifiedTime] (ms); returns its id. */
    public static synchronized String putFile(String email, String name, byte[] content, long modifiedTime) {
        DriveFile file = new DriveFile();
        file.name = name;
        file.content = content;
        file.modifiedTime = modifiedTime;
        drives.get(email).add(file);
        return file.id;
    }

    // ---- the service ----

    private static synchronized void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(PREFIX.length());
        if (path.equals("oauth2/token") && exchange.getRequestMethod().equals("POST")) {
            signIn(exchange, StandInServer.fields(exchange));
            return;
        }
        if (!path.startsWith("drive/v3/files") || !exchange.getRequestMethod().equals("GET")) {
            StandInServer.notFound(exchange);
            return;
        }
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        String email = auth == null ? null : tokens.get(auth.replaceFirst("^Bearer ", ""));
        if (email == null) {
            driveError(exchange, 401, "authError", "Invalid Credentials");
            return;
        }
        JSONObject query = StandInServer.query(exchange.getRequestURI().getRawQuery());
        if (path.equals("drive/v3/files")) {
            list(exchange, drives.get(email), query);
            return;
        }
        String id = path.substring("drive/v3/files/".length());
        DriveFile file = drives.get(email).stream().filter(f -> f.id.equals(id)).findFirst().orElse(null);
        if (file == null) {
            driveError(exchange, 404, "notFound", "File not found: " + id + ".");
        } else if ("media".equals(query.getString("alt"))) {
            media(exchange, file);
        } else {
            send(exchange, 200, fields(file, query.getString("fields"), "kind,id,name,mimeType"));
        }
    }

    /** OAuth2 password grant: the account's token, or invalid_grant. */
    private static void signIn(HttpExchange exchange, JSONObject fields) throws IOException {
        String email = fields.getString("username");
        String password = accounts.get(email);
        if (!"password".equals(fields.getString("grant_type")) || password == null
                || !password.equals(fields.getString("password"))) {
            JSONObject error = new JSONObject();
            error.put("error", "invalid_grant");
            error.put("error_description", password == null ? "Couldn't find your Google Account" : "Wrong password");
            send(exchange, 400, error);
            return;
        }
        String token = "ya29." + UUID.randomUUID();
        tokens.put(token, email);
        JSONObject answer = new JSONObject();
        answer.put("access_token", token);
        answer.put("token_type", "Bearer");
        answer.put("expires_in", 3599);
        answer.put("scope", fields.getString("scope"));
        send(exchange, 200, answer);
    }

    /** files.list: the files that match q, each with the fields asked for in files(...). */
    private static void list(HttpExchange exchange, List<DriveFile> files, JSONObject query) throws IOException {
        String fields = query.getString("fields");
        String fileFields = "kind,id,name,mimeType";
        if (fields != null && fields.contains("files(")) {
            fileFields = fields.substring(fields.indexOf("files(") + 6, fields.indexOf(')', fields.indexOf("files(")));
        }
        JSONArray out = new JSONArray();
        for (DriveFile file : files) {
            Boolean match = matches(file, query.getString("q"));
            if (match == null) {
                driveError(exchange, 400, "invalid", "Invalid Value");
                return;
            }
            if (match) out.add(fields(file, fileFields, null));
        }
        JSONObject answer = new JSONObject();
        if (fields == null || fields.contains("kind")) answer.put("kind", "drive#fileList");
        answer.put("files", out);
        send(exchange, 200, answer);
    }

    /** Whether [file] fits the query [q] (terms joined by "and"); null for a query it can't read. */
    private static Boolean matches(DriveFile file, String q) {
        if (q == null || q.isBlank()) return true;
        for (String term : q.split("\\s+and\\s+")) {
            String[] words = term.trim().split("\\s+", 3);
            if (words.length != 3) return null;
            if (words[0].equals("name") && words[1].equals("contains") && words[2].matches("'.*'")) {
                if (!file.name.contains(words[2].substring(1, words[2].length() - 1))) return false;
            } else if (words[0].equals("trashed") && words[1].equals("=")) {
                if (!words[2].equals("false")) return false;
            } else {
                return null;
            }
        }
        return true;
    }

    /** The file's resource with only [wanted] (comma-separated); [fallback] when none is named. */
    private static JSONObject fields(DriveFile file, String wanted, String fallback) {
        Map<String, Object> all = new LinkedHashMap<>();
        all.put("kind", "drive#file");
        all.put("id", file.id);
        all.put("name", file.name);
        all.put("mimeType", "application/octet-stream");
        all.put("size", String.valueOf(file.content.length));
        all.put("modifiedTime", Instant.ofEpochMilli(file.modifiedTime).toString());
        all.put("trashed", false);
        JSONObject out = new JSONObject(true);
        for (String field : (wanted == null ? fallback : wanted).split(",")) {
            if (all.containsKey(field.trim())) out.put(field.trim(), all.get(field.trim()));
        }
        return out;
    }

    /** alt=media: the bytes, or the part a "Range: bytes=a-b" header asks for (206). */
    private static void media(HttpExchange exchange, DriveFile file) throws IOException {
        byte[] content = file.content;
        String range = exchange.getRequestHeaders().getFirst("Range");
        int status = 200;
        int from = 0;
        int to = content.length - 1;
        if (range != null && range.startsWith("bytes=")) {
            String[] ends = range.substring(6).split("-", -1);
            from = Integer.parseInt(ends[0]);
            if (!ends[1].isEmpty()) to = (int) Math.min(to, Long.parseLong(ends[1]));
            status = 206;
            exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + content.length);
        }
        exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
        exchange.sendResponseHeaders(status, to - from + 1);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(content, from, to - from + 1);
        }
    }

    private static void driveError(HttpExchange exchange, int code, String reason, String message) throws IOException {
        JSONObject error = new JSONObject();
        JSONObject detail = new JSONObject();
        detail.put("domain", "global");
        detail.put("reason", reason);
        detail.put("message", message);
        error.put("code", code);
        error.put("message", message);
        JSONArray errors = new JSONArray();
        errors.add(detail);
        error.put("errors", errors);
        JSONObject body = new JSONObject();
        body.put("error", error);
        send(exchange, code, body);
    }

    private static void send(HttpExchange exchange, int status, JSONObject body) throws IOException {
        byte[] bytes = JSON.toJSONString(body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
