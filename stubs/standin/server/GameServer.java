/*
 * Stand-in for the game's server (hosts auth.example, game-backend.example, game-server.example and
 * api.juego.example), written from the client's calls in services/*.java, gcm/GCMService.java and
 * the entity constructors. Not the real server: it keeps accounts, tokens, games, chats and
 * rankings in memory and applies simple real rules. JDK only (HttpsServer on 127.0.0.1:443; the
 * system property standin.address binds another loopback address, for runs side by side).
 * Keystore: system property standin.keystore (default target/standin.jks), password changeit.
 * Stand-in-only call: POST https://game-backend.example/standin/cerrarSemana closes the week.
 */
package standin.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class GameServer {

    static final int LADO = 16, CASILLAS = 256, MINAS = 51, MINAS_GANAR = 25, PAGINA = 20;
    static final int MONEDAS_INICIALES = 100, PRECIO_AYUDA1 = 10, PRECIO_AYUDA2 = 20, PREMIO_PARTIDA = 10;
    static final int[] PREMIOS_SEMANA = {100, 50, 25};
    static final DateTimeFormatter FECHA = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm");
    static final String DIRECCION = System.getProperty("standin.address", "127.0.0.1");
    static final Object LOCK = new Object();
    static final SecureRandom RND = new SecureRandom();

    static class Usuario {
        String id, email, password, nombre, facebook = "", idioma, fum;
        int monedas = MONEDAS_INICIALES, puntos, puntosSemana, bombasUsadas;
        int[] semanas = new int[3];
        boolean validado, chatsBloqueados = true;
        Set<String> bloqueados = new HashSet<>(), dispositivos = new HashSet<>();
        List<Map<String, Object>> notificaciones = new ArrayList<>();
    }

    static class Partida {
        String id, fum;
        Usuario[] u = new Usuario[3];
        boolean[] mina = new boolean[CASILLAS];
        char[] t = new char[CASILLAS];
        int[] minas = new int[3], bombas = {0, 1, 1};
        boolean[] borrada = new boolean[3];
        int turno = 1, ut = -1, ganador, ayuda1 = -1;
        boolean aceptada, finalizada, ayuda2;
        long orden;
    }

    static class Mensaje { int i; String de, texto, f; }

    static class Chat { List<Mensaje> mensajes = new ArrayList<>(); Map<String, Integer> leido = new HashMap<>(); }

    static class Fila { Usuario u; int puntos; Fila(Usuario u, int p) { this.u = u; puntos = p; } }

    static class Hub { OutputStream os; CountDownLatch fin = new CountDownLatch(1); }

    static class Resp {
        int code; String body;
        Resp(int code, String body) { this.code = code; this.body = body; }
    }

    static final Map<String, Usuario> usuarios = new LinkedHashMap<>();
    static final Map<String, String> tokens = new HashMap<>();
    static final Map<String, Partida> partidas = new LinkedHashMap<>();
    static final Map<String, Chat> chats = new HashMap<>();
    static final Map<String, List<Hub>> hubs = new HashMap<>();
    static final List<String[]> avisos = new ArrayList<>();
    static List<Fila> semanaAnterior = new ArrayList<>();
    static int siguienteUsuario = 1, siguientePartida = 1;
    static long reloj;

    static HttpsServer server;
    static ExecutorService pool;

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("[standin] escuchando en https://" + DIRECCION + ":443");
        new CountDownLatch(1).await();
    }

    public static synchronized void start() throws Exception {
        if (server != null) return;
        char[] clave = "changeit".toCharArray();
        KeyStore ks = cargar(System.getProperty("standin.keystore", "target/standin.jks"), clave);
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        kmf.init(ks, clave);
        SSLContext ssl = SSLContext.getInstance("TLS", "SunJSSE");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer s = HttpsServer.create(new InetSocketAddress(DIRECCION, 443), 0);
        s.setHttpsConfigurator(new HttpsConfigurator(ssl));
        s.createContext("/", GameServer::atender);
        pool = Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "standin"); t.setDaemon(true); return t; });
        s.setExecutor(pool);
        s.start();
        server = s;
    }

    public static synchronized void stop() {
        if (server == null) return;
        cerrarHubs();
        server.stop(0);
        pool.shutdownNow();
        server = null;
    }

    /** Forgets every account, token, game, chat and ranking, and ends the open hub streams. */
    public static void reset() {
        cerrarHubs();
        synchronized (LOCK) {
            usuarios.clear(); tokens.clear(); partidas.clear(); chats.clear(); avisos.clear();
            semanaAnterior = new ArrayList<>();
            siguienteUsuario = 1; siguientePartida = 1;
        }
    }

    static void cerrarHubs() {
        synchronized (hubs) {
            for (List<Hub> l : hubs.values()) for (Hub h : l) h.fin.countDown();
            hubs.clear();
        }
    }

    /** The key made by the build's keytool (PKCS12; Java's PKCS12 type reads a JKS file too). */
    static KeyStore cargar(String ruta, char[] clave) throws Exception {
        try (InputStream in = new FileInputStream(ruta)) {
            KeyStore ks = KeyStore.getInstance("PKCS12");
            ks.load(in, clave);
            return ks;
        }
    }

    // ---- HTTP ----

    static void atender(HttpExchange ex) throws IOException {
        try {
            String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).toLowerCase().replaceAll(":\\d+$", "");
            String ruta = ex.getRequestURI().getPath();
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            String token = auth != null && auth.startsWith("Bearer ") ? auth.substring(7).trim() : null;
            if (host.equals("api.juego.example") && ruta.equals("/signalr/connect")) {
                hub(ex, token);
                return;
            }
            Map<String, String> form = formulario(ex);
            Resp r;
            List<String[]> enviar;
            synchronized (LOCK) {
                r = rutear(host, ruta, token, form);
                enviar = new ArrayList<>(avisos);
                avisos.clear();
            }
            for (String[] a : enviar) notificar(a[0], a[1]);
            responder(ex, r);
        } catch (Exception e) {
            e.printStackTrace();
            responder(ex, new Resp(500, "{\"Message\":\"error\"}"));
        }
    }

    static void responder(HttpExchange ex, Resp r) throws IOException {
        if (r.code == 204) {
            ex.sendResponseHeaders(204, -1);
        } else {
            byte[] b = r.body.getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", r.body.startsWith("{") || r.body.startsWith("[") ? "application/json; charset=utf-8" : "text/plain; charset=utf-8");
            ex.sendResponseHeaders(r.code, b.length);
            ex.getResponseBody().write(b);
        }
        ex.close();
    }

    static Map<String, String> formulario(HttpExchange ex) throws IOException {
        Map<String, String> m = new HashMap<>();
        String cuerpo = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        String tipo = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        String charset = tipo.matches("(?i).*charset=\\s*\"?UTF-8.*") ? "UTF-8" : "ISO-8859-1";
        for (String par : cuerpo.split("&")) {
            if (par.isEmpty()) continue;
            int i = par.indexOf('=');
            String k = i < 0 ? par : par.substring(0, i), v = i < 0 ? "" : par.substring(i + 1);
            m.put(URLDecoder.decode(k, charset), URLDecoder.decode(v, charset));
        }
        return m;
    }

    static Resp ok(Object o) { return new Resp(200, json(o)); }
    static Resp vacio() { return new Resp(204, null); }
    static Resp error(int code) { return new Resp(code, code == 401 ? "{\"Message\":\"Authorization has been denied for this request.\"}" : "{\"Message\":\"" + code + "\"}"); }

    static boolean es(String[] a, String... patron) {
        if (a.length != patron.length) return false;
        for (int i = 0; i < a.length; i++) if (!patron[i].equals("*") && !patron[i].equals(a[i])) return false;
        return true;
    }

    static Resp rutear(String host, String ruta, String token, Map<String, String> form) {
        Usuario yo = token == null ? null : usuarios.get(tokens.get(token));
        switch (host) {
            case "auth.example":
                return autenticacion(ruta, yo, form);
            case "game-backend.example":
                if (ruta.equals("/standin/cerrarSemana")) { cerrarSemana(); return vacio(); }
                if (!ruta.startsWith("/api/Game/")) return error(404);
                if (yo == null) return error(401);
                return juego(yo, ruta.substring(10).split("/"), form);
            case "game-server.example":
                if (ruta.equals("/api/pub/estado")) return ok(obj("IS", 120, "IP", 20, "IT", 2, "IAT", 2, "IAN", 1, "IE", true, "BE", true, "BT", 1, "BAT", 1, "BAN", 1));
                if (ruta.equals("/api/Device/Delete")) {
                    // Answered 204 for any token: the client's logout after a 401 sends the rejected one.
                    if (yo != null) yo.dispositivos.remove(form.get("IdDispositivoAnterior"));
                    return vacio();
                }
                if (yo == null) return error(401);
                if (ruta.equals("/api/Device")) {
                    yo.dispositivos.remove(form.get("IdDispositivoAnterior"));
                    if (form.get("IdDispositivoActual") != null && !form.get("IdDispositivoActual").isEmpty()) yo.dispositivos.add(form.get("IdDispositivoActual"));
                    return vacio();
                }
                if (ruta.startsWith("/api/Game/Chat/")) return chat(yo, ruta.substring(15).split("/"), form);
                return error(404);
            default:
                return error(404);
        }
    }

    // ---- Accounts ----

    static Resp autenticacion(String ruta, Usuario yo, Map<String, String> form) {
        switch (ruta) {
            case "/EmailPasswordLogin": {
                Usuario u = porEmail(form.get("Email"));
                if (u == null || u.password == null || !u.password.equalsIgnoreCase(String.valueOf(form.get("Password")))) return error(400);
                return iniciarSesion(u);
            }
            case "/EmailLogin": {
                String email = String.valueOf(form.get("")).trim();
                if (!email.contains("@")) return error(400);
                Usuario u = porEmail(email);
                if (u == null) {
                    u = nuevoUsuario(email.substring(0, email.indexOf('@')));
                    u.email = email;
                }
                if (u.password != null) return error(400);
                return iniciarSesion(u);
            }
            case "/RegenerarPassword": {
                Usuario u = porEmail(form.get(""));
                if (u == null) return error(404);
                String nueva = UUID.randomUUID().toString().substring(0, 8);
                u.password = sha256(nueva);
                System.out.println("[standin] correo a " + u.email + ": tu nueva contraseña es " + nueva);
                return ok(true);
            }
            case "/ChangePassword":
                if (yo == null) return error(401);
                if (yo.password != null && !yo.password.equalsIgnoreCase(String.valueOf(form.get("PasswordActual")))) return ok(1);
                yo.password = form.get("PasswordNuevo");
                return ok(0);
            case "/ChangeUserName": {
                if (yo == null) return error(401);
                String nombre = String.valueOf(form.get("")).trim();
                if (nombre.isEmpty() || nombre.equals("null")) return ok(false);
                for (Usuario u : usuarios.values()) if (u != yo && u.nombre.equalsIgnoreCase(nombre)) return ok(false);
                yo.nombre = nombre;
                return ok(true);
            }
            case "/FacebookLogin": {
                String fb = String.valueOf(form.get("")).trim();
                if (fb.isEmpty() || fb.equals("null")) return error(400);
                Usuario u = porFacebook(fb);
                if (u == null) {
                    u = nuevoUsuario(null);
                    u.facebook = fb;
                }
                return iniciarSesion(u);
            }
            default:
                return error(404);
        }
    }

    static Usuario nuevoUsuario(String nombre) {
        Usuario u = new Usuario();
        u.id = Integer.toString(siguienteUsuario++);
        u.nombre = nombre != null ? nombre : "Jugador " + u.id;
        usuarios.put(u.id, u);
        return u;
    }

    static Usuario porEmail(String email) {
        for (Usuario u : usuarios.values()) if (u.email != null && u.email.equalsIgnoreCase(String.valueOf(email).trim())) return u;
        return null;
    }

    static Usuario porFacebook(String fb) {
        for (Usuario u : usuarios.values()) if (u.facebook.equals(fb)) return u;
        return null;
    }

    static Resp iniciarSesion(Usuario u) {
        u.validado = true;
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, u.id);
        return ok(obj("access_token", token, "token_type", "bearer", "userName", u.id,
                ".expires", LocalDateTime.now().plusDays(30).format(FECHA)));
    }

    static String sha256(String s) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8))) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) { throw new RuntimeException(e); }
    }

    // ---- Games ----

    static Resp juego(Usuario yo, String[] a, Map<String, String> form) {
        if (es(a, "partida-r", "nueva")) {
            List<Usuario> otros = new ArrayList<>(usuarios.values());
            otros.remove(yo);
            return otros.isEmpty() ? error(404) : ok(partidaJson(nuevaPartida(yo, otros.get(RND.nextInt(otros.size()))), yo));
        }
        if (es(a, "partida-r", "nueva", "facebook")) {
            String fb = form.get("IdFacebook");
            if (fb == null || fb.isEmpty()) return error(400);
            Usuario otro = porFacebook(fb);
            if (otro == null) {
                otro = nuevoUsuario(form.get("Nombre") != null && !form.get("Nombre").isEmpty() ? form.get("Nombre") : null);
                otro.facebook = fb;
            }
            return otro == yo ? error(400) : ok(partidaJson(nuevaPartida(yo, otro), yo));
        }
        if (es(a, "partida-r", "nueva", "*")) {
            Usuario otro = usuarios.get(a[2]);
            return otro == null || otro == yo ? error(404) : ok(partidaJson(nuevaPartida(yo, otro), yo));
        }
        if (es(a, "partidas-reducida")) {
            List<Partida> mias = new ArrayList<>();
            for (Partida p : partidas.values()) if (jugador(p, yo) > 0 && !p.borrada[jugador(p, yo)]) mias.add(p);
            mias.sort((x, y) -> Long.compare(y.orden, x.orden));
            List<Object> l = new ArrayList<>();
            for (Partida p : mias) l.add(vistaJson(p, yo));
            return ok(l);
        }
        if (es(a, "partidas", "eliminar")) {
            for (Partida p : partidas.values()) if (jugador(p, yo) > 0 && p.finalizada) p.borrada[jugador(p, yo)] = true;
            return vacio();
        }
        if (es(a, "oponentes-r")) {
            List<Object> recientes = new ArrayList<>(), sugeridos = new ArrayList<>();
            Set<Usuario> vistos = new HashSet<>();
            List<Partida> mias = new ArrayList<>(partidas.values());
            mias.sort((x, y) -> Long.compare(y.orden, x.orden));
            for (Partida p : mias) {
                int k = jugador(p, yo);
                if (k > 0 && vistos.add(p.u[3 - k]) && recientes.size() < 10) recientes.add(basicoJson(p.u[3 - k]));
            }
            for (Usuario u : usuarios.values()) if (u != yo && !vistos.contains(u) && sugeridos.size() < 10) sugeridos.add(basicoJson(u));
            return ok(obj("Sugeridos", sugeridos, "Recientes", recientes));
        }
        if (es(a, "oponentes-r", "busqueda")) {
            String texto = String.valueOf(form.get("")).trim().toLowerCase();
            List<Object> l = new ArrayList<>();
            for (Usuario u : usuarios.values())
                if (u != yo && !texto.isEmpty() && u.nombre.toLowerCase().contains(texto) && l.size() < PAGINA) l.add(basicoJson(u));
            return ok(l);
        }
        if (es(a, "Saldo")) return ok(obj("S", yo.monedas, "A1", PRECIO_AYUDA1, "A2", PRECIO_AYUDA2));
        if (es(a, "usuarios", "perfil-r", "*")) {
            Usuario u = usuarios.get(a[2]);
            return u == null ? error(404) : ok(perfilJson(u, yo));
        }
        if (es(a, "usuarios", "setIdioma", "*")) { yo.idioma = a[2]; return vacio(); }
        if (es(a, "GetRSN")) return ok(yo.notificaciones);
        if (es(a, "PutRSN")) { yo.notificaciones.clear(); return ok(true); }
        if (a.length >= 1 && a[0].startsWith("RankingPuntos")) {
            List<Fila> filas = a[0].equals("RankingPuntos") ? ranking(false)
                    : a[0].equals("RankingPuntosSemanaActual") ? ranking(true)
                    : a[0].equals("RankingPuntosSemanaAnterior") ? semanaAnterior : null;
            if (filas == null) return error(404);
            if (a.length == 1) return ok(rankingCorto(filas, yo));
            if (a.length == 3) return ok(rankingPagina(filas, yo, Integer.parseInt(a[1]), Boolean.parseBoolean(a[2])));
            return error(404);
        }
        // The calls below name one game.
        Partida p = a.length >= 2 ? partidas.get(a[1]) : null;
        int k = p == null ? 0 : jugador(p, yo);
        if (k == 0) return error(404);
        if (es(a, "partida-r", "*")) return ok(partidaJson(p, yo));
        if (es(a, "partidas-reducida", "*")) return ok(vistaJson(p, yo));
        if (es(a, "partida", "*", "aceptar")) {
            if (k != 2 || p.finalizada) return ok(false);
            if (!p.aceptada) { p.aceptada = true; avisar(p, k); }
            return ok(true);
        }
        if (es(a, "partida", "*", "eliminarSinAceptar")) {
            if (k != 2 || p.aceptada) return ok(false);
            partidas.remove(p.id);
            return ok(true);
        }
        if (es(a, "marcarDiferencial", "*", "*", "*")) {
            String diff = marcar(p, k, Integer.parseInt(a[2]), Boolean.parseBoolean(a[3]));
            if (diff == null) return error(400);
            avisar(p, k);
            return ok(obj("Id", p.id, "U1M", p.minas[1], "U1B", p.bombas[1], "U2M", p.minas[2], "U2B", p.bombas[2],
                    "T", diff, "M", MINAS - p.minas[1] - p.minas[2], "Turno", p.turno, "UT", p.ut,
                    "MM", yo.monedas, "MMP", p.ganador == k ? PREMIO_PARTIDA : 0, "EC", enLinea(p.u[3 - k]),
                    "FUM", p.fum == null ? "" : p.fum, "A", p.aceptada, "F", p.finalizada));
        }
        if (es(a, "Ayuda1", "*") || es(a, "Ayuda2", "*")) {
            boolean uno = a[0].equals("Ayuda1");
            int precio = uno ? PRECIO_AYUDA1 : PRECIO_AYUDA2;
            if (p.finalizada || p.turno != k || (k == 2 && !p.aceptada) || yo.monedas < precio || (uno ? p.ayuda1 >= 0 : p.ayuda2)) return ok(false);
            if (uno) {
                List<Integer> ocultas = new ArrayList<>();
                for (int c = 0; c < CASILLAS; c++) if (p.mina[c] && p.t[c] == ' ') ocultas.add(c);
                if (ocultas.isEmpty()) return ok(false);
                p.ayuda1 = ocultas.get(RND.nextInt(ocultas.size()));
            } else {
                p.ayuda2 = true;
            }
            yo.monedas -= precio;
            avisar(p, k);
            return ok(true);
        }
        return error(404);
    }

    static int jugador(Partida p, Usuario u) { return p.u[1] == u ? 1 : p.u[2] == u ? 2 : 0; }

    /** For tests, which play against the random board: whether that cell of that game holds a mine. */
    public static boolean esMina(String idPartida, int casilla) {
        synchronized (LOCK) { return partidas.get(idPartida).mina[casilla]; }
    }

    static Partida nuevaPartida(Usuario u1, Usuario u2) {
        Partida p = new Partida();
        p.id = Integer.toString(siguientePartida++);
        p.u[1] = u1;
        p.u[2] = u2;
        Arrays.fill(p.t, ' ');
        for (int n = 0; n < MINAS; ) {
            int c = RND.nextInt(CASILLAS);
            if (!p.mina[c]) { p.mina[c] = true; n++; }
        }
        p.fum = ahora();
        p.orden = ++reloj;
        partidas.put(p.id, p);
        avisar(p, 1);
        return p;
    }

    /** Plays cell c for player k; returns the diff "<pos>-<text>" of k's board, "" for a life saved, null if not allowed. */
    static String marcar(Partida p, int k, int c, boolean bomba) {
        if (p.finalizada || p.turno != k || (k == 2 && !p.aceptada) || c < 0 || c >= CASILLAS) return null;
        String antes = tablero(p, k);
        if (bomba) {
            if (!permisoBomba(p, k)) return null;
            List<Integer> zona = new ArrayList<>();
            for (int f = c / LADO - 2; f <= c / LADO + 2; f++)
                for (int col = c % LADO - 2; col <= c % LADO + 2; col++)
                    if (f >= 0 && f < LADO && col >= 0 && col < LADO && p.t[f * LADO + col] == ' ') zona.add(f * LADO + col);
            if (zona.isEmpty()) return null;
            p.bombas[k]--;
            p.u[k].bombasUsadas++;
            for (int z : zona) destapar(p, k, z);
            p.turno = 3 - k;
        } else {
            if (p.t[c] != ' ') return null;
            if (p.mina[c]) destapar(p, k, c);
            else if (p.ayuda2) p.ayuda2 = false;
            else { destapar(p, k, c); p.turno = 3 - k; }
        }
        if (p.turno != k) { p.ayuda1 = -1; p.ayuda2 = false; }
        if (p.minas[k] > MINAS_GANAR) {
            p.finalizada = true;
            p.ganador = k;
            p.u[k].monedas += PREMIO_PARTIDA;
        }
        p.ut = c;
        p.fum = p.u[k].fum = ahora();
        p.orden = ++reloj;
        String despues = tablero(p, k);
        int i = 0, j = CASILLAS - 1;
        while (i < CASILLAS && antes.charAt(i) == despues.charAt(i)) i++;
        if (i == CASILLAS) return "";
        while (antes.charAt(j) == despues.charAt(j)) j--;
        return i + "-" + despues.substring(i, j + 1);
    }

    /** Uncovers cell c for player k: a mine becomes k's, a 0 opens its neighbours. */
    static void destapar(Partida p, int k, int c) {
        Deque<Integer> pila = new ArrayDeque<>(List.of(c));
        while (!pila.isEmpty()) {
            int x = pila.pop();
            if (p.t[x] != ' ') continue;
            if (p.mina[x]) {
                p.t[x] = k == 1 ? 'R' : 'B';
                p.minas[k]++;
                p.u[k].puntos++;
                p.u[k].puntosSemana++;
                continue;
            }
            List<Integer> vecinas = new ArrayList<>();
            int n = 0;
            for (int f = x / LADO - 1; f <= x / LADO + 1; f++)
                for (int col = x % LADO - 1; col <= x % LADO + 1; col++)
                    if (f >= 0 && f < LADO && col >= 0 && col < LADO && f * LADO + col != x) {
                        vecinas.add(f * LADO + col);
                        if (p.mina[f * LADO + col]) n++;
                    }
            p.t[x] = (char) ('0' + n);
            if (n == 0) pila.addAll(vecinas);
        }
    }

    /** The board as player k sees it: help 1 shows its mine as '?' to the player in turn. */
    static String tablero(Partida p, int k) {
        char[] t = p.t.clone();
        if (p.ayuda1 >= 0 && p.turno == k && t[p.ayuda1] == ' ') t[p.ayuda1] = '?';
        return new String(t);
    }

    static boolean permisoBomba(Partida p, int k) { return p.bombas[k] > 0 && p.minas[k] < p.minas[3 - k]; }

    static Map<String, Object> partidaJson(Partida p, Usuario yo) {
        int k = jugador(p, yo);
        return obj("ID", p.id, "IU1", p.u[1].id, "U1N", p.u[1].nombre, "U1F", p.u[1].facebook,
                "U1M", p.minas[1], "U1B", p.bombas[1], "U1BP", permisoBomba(p, 1),
                "IU2", p.u[2].id, "U2N", p.u[2].nombre, "U2F", p.u[2].facebook,
                "U2M", p.minas[2], "U2B", p.bombas[2], "U2BP", permisoBomba(p, 2),
                "T", tablero(p, k), "M", MINAS - p.minas[1] - p.minas[2], "Turno", p.turno,
                "ME", sinLeer(yo, p.u[3 - k]), "UT", p.ut, "FUM", p.fum == null ? "" : p.fum,
                "A", p.aceptada, "F", p.finalizada,
                "A1", p.turno == k && p.ayuda1 >= 0, "A2", p.turno == k && p.ayuda2,
                "MM", yo.monedas, "MMP", p.ganador == k ? PREMIO_PARTIDA : 0, "EC", enLinea(p.u[3 - k]));
    }

    static Map<String, Object> vistaJson(Partida p, Usuario yo) {
        int k = jugador(p, yo);
        Usuario otro = p.u[3 - k];
        boolean miTurno = !p.finalizada && (p.aceptada ? p.turno == k : k == 2);
        return obj("ID", p.id, "IU", otro.id, "IF", otro.facebook, "MT", miTurno, "FUM", p.fum == null ? "" : p.fum,
                "MP", p.minas[k], "SP", p.minas[3 - k], "A", p.aceptada, "MA", k == 2 && !p.aceptada,
                "F", p.finalizada, "NO", otro.nombre, "ME", sinLeer(yo, otro), "IT", 0, "EC", enLinea(otro));
    }

    static Map<String, Object> basicoJson(Usuario u) {
        return obj("NO", u.nombre, "IU", u.id, "IF", u.facebook, "V", u.validado, "EC", enLinea(u));
    }

    static Map<String, Object> perfilJson(Usuario u, Usuario yo) {
        int pg = 0, pp = 0, pgv = 0, ppv = 0, l1 = 0, l2 = 0;
        for (Partida p : partidas.values()) {
            int k = jugador(p, u);
            if (k == 0 || !p.finalizada) continue;
            boolean gano = p.ganador == k, contraMi = p.u[3 - k] == yo;
            if (gano) { pg++; if (p.minas[k] > 26) l1++; if (p.minas[3 - k] == 0) l2++; } else pp++;
            if (contraMi) { if (gano) pgv++; else ppv++; }
        }
        List<Fila> filas = ranking(false);
        int rm = 0;
        for (int i = 0; i < filas.size(); i++) if (filas.get(i).u == u) rm = i + 1;
        return obj("NO", u.nombre, "IU", u.id, "IF", u.facebook, "FUM", u.fum == null ? "" : u.fum,
                "BU", u.bombasUsadas, "PT", u.puntos, "PG", pg, "PP", pp, "RM", rm, "PGV", pgv, "PPV", ppv,
                "L1", l1, "L2", l2, "RS1", u.semanas[0], "RS2", u.semanas[1], "RS3", u.semanas[2], "EC", enLinea(u));
    }

    static String ahora() { return LocalDateTime.now(ZoneOffset.UTC).format(FECHA); }

    // ---- Rankings ----

    /** Overall: every account by points; week: accounts with points this week. Position = index + 1. */
    static List<Fila> ranking(boolean semana) {
        List<Fila> l = new ArrayList<>();
        for (Usuario u : usuarios.values()) if (!semana || u.puntosSemana > 0) l.add(new Fila(u, semana ? u.puntosSemana : u.puntos));
        l.sort((x, y) -> y.puntos - x.puntos);
        return l;
    }

    static Map<String, Object> filaJson(Fila f, int pos) {
        return obj("NO", f.u.nombre, "ID", f.u.id, "IF", f.u.facebook, "PR", pos, "VR", f.puntos, "EC", enLinea(f.u));
    }

    static int posicion(List<Fila> filas, Usuario yo) {
        for (int i = 0; i < filas.size(); i++) if (filas.get(i).u == yo) return i + 1;
        return 0;
    }

    static List<Object> filas(List<Fila> filas, int desde, int hasta) {
        List<Object> l = new ArrayList<>();
        for (int pos = Math.max(1, desde); pos <= Math.min(filas.size(), hasta); pos++) l.add(filaJson(filas.get(pos - 1), pos));
        return l;
    }

    /** The top 5, then the caller's neighbourhood (two above, two below). */
    static List<Object> rankingCorto(List<Fila> filas, Usuario yo) {
        List<Object> l = filas(filas, 1, 5);
        int p = posicion(filas, yo);
        if (p > 0) l.addAll(filas(filas, Math.max(6, p - 2), p + 2));
        return l;
    }

    /** pos < 0: a page around the caller (or the top); up: the rows above pos; down: the rows below pos. */
    static List<Object> rankingPagina(List<Fila> filas, Usuario yo, int pos, boolean arriba) {
        if (pos < 0) {
            int inicio = Math.max(1, posicion(filas, yo) - PAGINA / 2);
            return filas(filas, inicio, inicio + PAGINA - 1);
        }
        return arriba ? filas(filas, pos - PAGINA, pos - 1) : filas(filas, pos + 1, pos + PAGINA);
    }

    static void cerrarSemana() {
        List<Fila> filas = ranking(true);
        for (int i = 0; i < filas.size(); i++) {
            Usuario u = filas.get(i).u;
            int monedas = i < 3 ? PREMIOS_SEMANA[i] : 0;
            if (i < 3) u.semanas[i]++;
            u.monedas += monedas;
            u.notificaciones.add(obj("M", monedas, "N", false, "RS", i + 1, "P", filas.get(i).puntos));
        }
        for (Usuario u : usuarios.values()) u.puntosSemana = 0;
        semanaAnterior = filas;
    }

    // ---- Chat ----

    static Chat chatDe(Usuario a, Usuario b) {
        String clave = a.id.compareTo(b.id) < 0 ? a.id + "|" + b.id : b.id + "|" + a.id;
        return chats.computeIfAbsent(clave, x -> new Chat());
    }

    static int sinLeer(Usuario yo, Usuario otro) {
        Chat c = chatDe(yo, otro);
        int leido = c.leido.getOrDefault(yo.id, 0), n = 0;
        for (Mensaje m : c.mensajes) if (m.i > leido && !m.de.equals(yo.id)) n++;
        return n;
    }

    static int bloqueos(Usuario yo, Usuario otro) {
        return (yo.chatsBloqueados ? 1 : 0) + (yo.bloqueados.contains(otro.id) ? 10 : 0)
                + (otro.chatsBloqueados || otro.bloqueados.contains(yo.id) ? 100 : 0);
    }

    static Resp chat(Usuario yo, String[] a, Map<String, String> form) {
        if (es(a, "GetUsuarioBloqueado")) return ok(yo.chatsBloqueados);
        if (es(a, "SetBloquearChats")) { yo.chatsBloqueados = true; return vacio(); }
        if (es(a, "SetDesbloquearChats")) { yo.chatsBloqueados = false; return vacio(); }
        Usuario otro = a.length >= 2 ? usuarios.get(a[1]) : null;
        if (otro == null || otro == yo) return error(404);
        Chat c = chatDe(yo, otro);
        int ultimo = c.mensajes.size();
        if (es(a, "GetBloqueos", "*")) return ok(bloqueos(yo, otro));
        if (es(a, "SetBloquearOponente", "*")) { yo.bloqueados.add(otro.id); return vacio(); }
        if (es(a, "SetDesbloquearOponente", "*")) { yo.bloqueados.remove(otro.id); return vacio(); }
        if (es(a, "GetNumeroMensajes", "*")) return ok(ultimo);
        if (es(a, "SetUltimoMensajeLeido", "*", "*")) { c.leido.merge(yo.id, Integer.parseInt(a[2]), Math::max); return vacio(); }
        if (es(a, "InsertMensaje", "*")) {
            String texto = form.getOrDefault("", "");
            if (bloqueos(yo, otro) != 0 || texto.isEmpty() || texto.length() > 140) return ok(false);
            Mensaje m = new Mensaje();
            m.i = ultimo + 1;
            m.de = yo.id;
            m.texto = texto;
            m.f = ahora();
            c.mensajes.add(m);
            return ok(true);
        }
        int desde, hasta = ultimo;
        if (es(a, "GetMensajes", "*")) desde = 1;
        else if (es(a, "GetMensajes", "*", "*")) desde = Integer.parseInt(a[2]);
        else if (es(a, "GetUltimosXMensajes", "*", "*")) desde = ultimo - Integer.parseInt(a[2]) + 1;
        else if (es(a, "GetMensajes", "*", "*", "*")) { desde = Integer.parseInt(a[2]); hasta = Math.min(ultimo, Integer.parseInt(a[3])); }
        else return error(404);
        List<Object> l = new ArrayList<>();
        for (int i = Math.max(1, desde); i <= hasta; i++) {
            Mensaje m = c.mensajes.get(i - 1);
            l.add(obj("I", m.i, "M", m.texto, "F", m.f, "Y", m.de.equals(yo.id)));
        }
        if (hasta >= Math.max(1, desde)) c.leido.merge(yo.id, hasta, Math::max);
        return ok(l);
    }

    // ---- Hub ----

    static void avisar(Partida p, int k) { avisos.add(new String[]{p.u[3 - k].id, p.id}); }

    static int enLinea(Usuario u) {
        synchronized (hubs) { return hubs.getOrDefault(u.id, List.of()).isEmpty() ? 0 : 1; }
    }

    static void hub(HttpExchange ex, String token) throws IOException {
        String consulta = String.valueOf(ex.getRequestURI().getQuery());
        String id;
        synchronized (LOCK) { id = token == null ? null : tokens.get(token); }
        if (id == null) { responder(ex, error(401)); return; }
        // An ASP.NET SignalR server needs a negotiate call first, then a connect that carries a
        // connectionToken and connectionData. This stub takes one request whose query names the
        // hub and holds it open until the stream closes.
        if (!consulta.toLowerCase().matches("(.*&)?hub=gestionjuegohub(&.*)?")) { responder(ex, error(404)); return; }
        Hub h = new Hub();
        ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        ex.sendResponseHeaders(200, 0);
        h.os = ex.getResponseBody();
        h.os.flush();
        synchronized (hubs) { hubs.computeIfAbsent(id, x -> new ArrayList<>()).add(h); }
        try {
            h.fin.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            synchronized (hubs) { hubs.getOrDefault(id, new ArrayList<>()).remove(h); }
            ex.close();
        }
    }

    static void notificar(String idUsuario, String idPartida) {
        List<Hub> l;
        synchronized (hubs) { l = new ArrayList<>(hubs.getOrDefault(idUsuario, List.of())); }
        // A SignalR server sends hub calls as JSON frames that name the hub, the method and its
        // arguments. This stub writes one plain line instead: the method name, a tab, the game id.
        byte[] linea = ("notificacionPartidaActualizada\t" + idPartida + "\n").getBytes(StandardCharsets.UTF_8);
        for (Hub h : l) {
            synchronized (h) {
                try {
                    h.os.write(linea);
                    h.os.flush();
                } catch (IOException e) {
                    h.fin.countDown();
                }
            }
        }
    }

    // ---- JSON ----

    static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    static String json(Object o) {
        StringBuilder sb = new StringBuilder();
        escribir(sb, o);
        return sb.toString();
    }

    static void escribir(StringBuilder sb, Object o) {
        if (o == null) {
            sb.append("null");
        } else if (o instanceof String) {
            sb.append('"');
            for (char ch : ((String) o).toCharArray()) {
                if (ch == '"' || ch == '\\') sb.append('\\').append(ch);
                else if (ch < 0x20) sb.append(String.format("\\u%04x", (int) ch));
                else sb.append(ch);
            }
            sb.append('"');
        } else if (o instanceof Map) {
            sb.append('{');
            String sep = "";
            for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
                sb.append(sep);
                escribir(sb, e.getKey());
                sb.append(':');
                escribir(sb, e.getValue());
                sep = ",";
            }
            sb.append('}');
        } else if (o instanceof Collection) {
            sb.append('[');
            String sep = "";
            for (Object x : (Collection<?>) o) { sb.append(sep); escribir(sb, x); sep = ","; }
            sb.append(']');
        } else {
            sb.append(o);
        }
    }
}
