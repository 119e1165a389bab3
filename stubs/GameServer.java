/*
 * Stand-in for the platform's game server and the operator's WAP gateway proxy, neither of which
 * can be had. It is a plain replacement for running and testing the client, not the real server:
 * it keeps its state in memory and listens on 127.0.0.1 only.
 *
 *   java stubs/GameServer.java [gatewayPort lobbyPort gamePort]   (defaults 8080 9090 9091)
 *
 * - gateway: forwards every request to http://<X-Online-Host><path> and hands back the status, the
 *   Server header and the body; the request line may carry the path or the absolute URL.
 * - lobby: answers WEL with the game server's address, as the platform's welcome server does.
 * - game server: answers the client's commands, each reply with the header Server: YellZoneServer,
 *   and serves a blank PNG placeholder under /img/.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import javax.imageio.ImageIO;

/**
 * Both the lobby and the game server pass each request to answer, which holds the object's lock
 * while it finds the caller's session from the fourth path segment, splits the body on & into
 * commands and joins their replies, each ending in |; a runtime exception in one command becomes
 * an ERR entry for that command while the rest still run. A request with no known session gets
 * just NOTLOG| unless its first command is WEL, REG or HELO. Users, sessions and id counters live
 * in memory maps, and a seat is a game, room and seat triple whose table is derived from the
 * room's seats per table, so seat 3 in a room with 2 seats per table gives (3-1)/2+1 = table 2.
 * TALK and the broadcast commands append to each recipient's event buffer, which DL returns and
 * then empties.
 */
public class GameServer {
    // game id, name, forex buy price, forex sell price
    static final String[][] GAMES = {
        {"chess", "Chess", "12", "10"},
        {"cards", "Cards", "7", "5"},
    };
    // game id, room id, room name, tables, seats per table
    static final String[][] ROOMS = {
        {"chess", "r1", "Novice", "3", "2"},
        {"chess", "r2", "Master", "2", "2"},
        {"cards", "r1", "Hall", "2", "4"},
    };
    // pack id, name, price, points, description
    static final String[][] PACKS = {
        {"p1", "Starter", "2", "100", "a hundred points"},
        {"p2", "Gold", "10", "600", "six hundred points and a badge"},
    };
    static final int START_POINTS = 100;
    public static final int IMAGE_WIDTH = 40, IMAGE_HEIGHT = 30;

    static class User {
        String id, password, name, region, gender, bio, session;
        int level = 1, score, wins, losses, points = START_POINTS;
        String[] seat; // game, room, seat number
        final Map<String, Integer> holdings = new LinkedHashMap<>();
        final List<String> messages = new ArrayList<>();
        final StringBuilder events = new StringBuilder();
    }

    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, User> sessions = new HashMap<>();
    private int nextUserId = 10001, nextSession = 1, nextMessage = 1;
    private final HttpServer gateway, lobby, game;
    private final byte[] placeholder;

    public GameServer(int gatewayPort, int lobbyPort, int gamePort) throws IOException {
        gateway = HttpServer.create(new InetSocketAddress("127.0.0.1", gatewayPort), 0);
        lobby = HttpServer.create(new InetSocketAddress("127.0.0.1", lobbyPort), 0);
        game = HttpServer.create(new InetSocketAddress("127.0.0.1", gamePort), 0);
        gateway.createContext("/", this::forward);
        lobby.createContext("/", ex -> answer(ex, true));
        game.createContext("/", ex -> answer(ex, false));
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(IMAGE_WIDTH, IMAGE_HEIGHT, BufferedImage.TYPE_INT_RGB), "png", png);
        placeholder = png.toByteArray();
        game.createContext("/img/", ex -> send(ex, 200, "YellZoneServer", placeholder));
        gateway.start();
        lobby.start();
        game.start();
    }

    public String gatewayAddress() { return address(gateway); }
    public String lobbyAddress() { return address(lobby); }
    public String gameAddress() { return address(game); }

    private static String address(HttpServer server) {
        return "127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        gateway.stop(0);
        lobby.stop(0);
        game.stop(0);
    }

    public static void main(String[] args) throws IOException {
        GameServer server = args.length == 3
                ? new GameServer(Integer.parseInt(args[0]), Integer.parseInt(args[1]), Integer.parseInt(args[2]))
                : new GameServer(8080, 9090, 9091);
        System.out.println("gateway     " + server.gatewayAddress());
        System.out.println("lobby       " + server.lobbyAddress());
        System.out.println("game server " + server.gameAddress());
    }

    private static void send(HttpExchange ex, int status, String server, byte[] body) throws IOException {
        if (server != null)
            ex.getResponseHeaders().set("Server", server);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }

    // The gateway: the real host travels in X-Online-Host.
    private void forward(HttpExchange ex) throws IOException {
        String host = ex.getRequestHeaders().getFirst("X-Online-Host");
        byte[] body = ex.getRequestBody().readAllBytes();
        if (host == null) {
            send(ex, 400, null, "no X-Online-Host".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String path = ex.getRequestURI().getRawPath();
        HttpURLConnection out = (HttpURLConnection) new URL("http://" + host + path).openConnection();
        out.setRequestMethod(ex.getRequestMethod());
        if (body.length > 0) {
            out.setDoOutput(true);
            out.getOutputStream().write(body);
        }
        int status = out.getResponseCode();
        InputStream in = status < 400 ? out.getInputStream() : out.getErrorStream();
        send(ex, status, out.getHeaderField("Server"), in == null ? new byte[0] : in.readAllBytes());
    }

    // URL path: /<user>/<password>/<session>/<seq>/<version>/<platform>; body: c=NAME+arg&c=...
    private void answer(HttpExchange ex, boolean isLobby) throws IOException {
        String[] path = ex.getRequestURI().getRawPath().split("/");
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        StringBuilder reply = new StringBuilder();
        synchronized (this) {
            User user = path.length > 3 ? sessions.get(path[3]) : null;
            String[] commands = body.split("&");
            String first = commands[0].replaceFirst("^c=", "").split("\\+")[0];
            if (user == null && !List.of("WEL", "REG", "HELO").contains(first))
                reply.append("NOTLOG|");
            else
                for (String command : commands)
                    try {
                        reply.append(command(command.replaceFirst("^c=", "").split("\\+", -1), user, isLobby));
                    } catch (RuntimeException e) {
                        reply.append("ERR ").append(e).append('|');
                    }
        }
        send(ex, 200, "YellZoneServer", reply.toString().getBytes(StandardCharsets.UTF_8));
    }

    private String command(String[] c, User user, boolean isLobby) {
        String name = c[0];
        switch (name) {
            case "WEL": {
                String who = c.length > 1 ? c[1].split("\\|")[0] : "";
                String where = isLobby ? gameAddress().replace(':', ' ') : "0.0.0.0 0";
                return "OK " + where + " Welcome " + who + "|" + sessions.size() + "|";
            }
            case "LISTGAME": {
                StringBuilder r = new StringBuilder();
                for (String[] g : GAMES)
                    r.append(g[0]).append(' ').append(g[1]).append(' ').append(rooms(g[0]).size())
                            .append(' ').append(seated(u -> u.seat[0].equals(g[0])).size()).append('|');
                return r + "OK|";
            }
            case "REG": return register(fields(c[1]));
            case "HELO": return login(c[1], c[2]);
            case "EDIT": {
                Map<String, String> f = fields(c[1]);
                User other = byName(f.get("n"));
                if (other != null && other != user)
                    return "EXIST " + f.get("n") + "|";
                profile(user, f);
                return "OK|";
            }
            case "QUIT":
                user.seat = null;
                sessions.remove(user.session);
                user.session = null;
                return "OK|";
            case "AWAY":
            case "TRACK":
                return "OK|";
            case "COMMIT":
            case "RUN":
                return user.seat != null ? "OK|" : "ERR not seated|";
            case "STAND":
                if (user.seat == null)
                    return "ERR not seated|";
                user.seat = null;
                return "OK|";
            case "LISTROOM": {
                if (rooms(c[1]).isEmpty())
                    return "ERR no such game|";
                StringBuilder r = new StringBuilder();
                for (String[] room : rooms(c[1]))
                    r.append(room[1]).append(' ').append(room[2]).append(' ').append(room[3]).append(' ')
                            .append(seated(u -> sameRoom(u, room[0], room[1])).size()).append('|');
                return r + "OK|";
            }
            case "LISTTABLE": {
                String[] room = room(c[1], c[2]);
                if (room == null)
                    return "NOT " + c[2] + "|";
                StringBuilder r = new StringBuilder();
                for (int t = 1; t <= Integer.parseInt(room[3]); t++)
                    r.append(t).append(' ').append(seated(atTable(room, t)).size()).append('|');
                return r + "OK|";
            }
            case "LISTUSER": {
                String[] room = room(c[1], c[2]);
                if (room == null)
                    return "NOT " + c[2] + "|";
                StringBuilder r = new StringBuilder();
                for (User u : seated(c.length < 4 ? u -> sameRoom(u, c[1], c[2]) : atTable(room, table(room, c[3]))))
                    r.append(u.name).append(' ').append(u.level).append(' ').append(u.score).append(' ')
                            .append(rank(u)).append(' ').append(u.wins).append(' ').append(u.seat[2]).append('|');
                return r + "OK|";
            }
            case "LISTPACK": {
                StringBuilder r = new StringBuilder();
                for (String[] p : PACKS)
                    r.append(String.join(" ", p)).append('|');
                return r + "OK|";
            }
            case "MESSAGE": {
                int count = Math.min(Integer.parseInt(c[2]), user.messages.size());
                StringBuilder r = new StringBuilder("n=" + user.messages.size() + "|");
                for (int i = user.messages.size() - 1; i >= user.messages.size() - count; i--)
                    r.append(user.messages.get(i)).append('|');
                return r + "OK|";
            }
            case "MOBINFO":
            case "USERINFO": {
                User u = name.equals("MOBINFO") ? byName(c[1]) : users.get(c[1]);
                return u == null ? "NOT " + c[1] + "|" : info(u) + "|OK|";
            }
            case "FINDNICK": {
                StringBuilder r = new StringBuilder();
                int max = Integer.parseInt(c[2]);
                for (User u : users.values())
                    if (u.name.contains(c[1]) && max-- > 0)
                        r.append(info(u)).append('|');
                return r + "OK|";
            }
            case "POINT": {
                StringBuilder r = new StringBuilder("OK " + user.id + " " + user.points);
                user.holdings.forEach((g, n) -> r.append(',').append(g).append('=').append(n));
                return r + "|";
            }
            case "SIT": return sit(user, c);
            case "TALK": {
                User to = byName(c[1]);
                if (to == null)
                    return "NOT " + c[1] + "|";
                LocalDateTime now = LocalDateTime.now();
                to.messages.add(nextMessage++ + " " + user.name + " " + now.format(DateTimeFormatter.BASIC_ISO_DATE)
                        + " " + now.format(DateTimeFormatter.ofPattern("HHmm")) + " " + c[2]);
                to.events.append("TALK ").append(user.name).append(' ').append(c[2]).append('|');
                return "OK|";
            }
            case "TALKTABLE": {
                if (user.seat == null)
                    return "ERR not seated|";
                String[] room = room(user.seat[0], user.seat[1]);
                return broadcast(user, name, c[1], atTable(room, table(room, user.seat[2])));
            }
            case "YELL": return broadcast(user, name, c[1], u -> true);
            case "YELLGAME": return broadcast(user, name, c[2], u -> u.seat != null && u.seat[0].equals(c[1]));
            case "YELLROOM": return broadcast(user, name, c[3], u -> sameRoom(u, c[1], c[2]));
            case "DL": {
                String events = user.events.toString();
                user.events.setLength(0);
                return events + "OK|";
            }
            case "BI": return "OK " + gameAddress() + "/img/" + user.id + ".png|";
            case "FXLIST": {
                String[] g = game(c[1]);
                if (g == null)
                    return "ERR no such game|";
                long now = System.currentTimeMillis();
                return g[0] + " " + g[1] + "|" + g[2] + " " + g[3] + " " + now / 1000 + "." + String.format("%03d", now % 1000) + "|OK|";
            }
            case "FXBUY":
            case "FXSELL": {
                String[] g = game(c[1]);
                if (g == null)
                    return "ERR no such game|";
                boolean buy = name.equals("FXBUY");
                int amount = buy ? Integer.parseInt(c[2]) : -Integer.parseInt(c[2]);
                int held = user.holdings.getOrDefault(c[1], 0) + amount;
                int points = user.points - amount * Integer.parseInt(g[buy ? 2 : 3]);
                if (points < 0 || held < 0)
                    return "ERR not enough|";
                user.points = points;
                user.holdings.put(c[1], held);
                return "OK " + held + " " + user.points + "|";
            }
            default:
                return "ERR unknown command " + name + "|";
        }
    }

    // REG and EDIT carry p=/n=/a=/g=/b=/f=
    private static Map<String, String> fields(String arg) {
        Map<String, String> f = new HashMap<>();
        for (String pair : arg.split("/"))
            if (pair.indexOf('=') > 0)
                f.put(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
        return f;
    }

    private static void profile(User u, Map<String, String> f) {
        u.password = f.get("p");
        u.name = f.get("n");
        u.region = f.get("a");
        u.gender = f.get("g");
        u.bio = f.get("b");
    }

    private String register(Map<String, String> f) {
        if (f.get("p") == null || f.get("p").isEmpty() || f.get("n") == null || f.get("n").isEmpty())
            return "ERR password and name needed|";
        if (byName(f.get("n")) != null)
            return "EXIST " + f.get("n") + "|";
        User u = new User();
        u.id = String.valueOf(nextUserId++);
        profile(u, f);
        users.put(u.id, u);
        return "OK " + u.id + " " + u.password + "|";
    }

    private String login(String id, String password) {
        User u = users.get(id);
        if (u == null || !u.password.equals(password))
            return "ERR wrong user or password|";
        if (u.session != null)
            return "ALREADY " + u.session + " " + u.name + "|";
        u.session = "s" + nextSession++;
        sessions.put(u.session, u);
        return "OK " + u.session + " " + u.name + "|";
    }

    // SIT+game[+room[+seat]]: a given seat, or the first free one in the room or the game
    private String sit(User user, String[] c) {
        if (user.seat != null)
            return "ALREADY " + String.join(" ", user.seat) + "|";
        for (String[] room : rooms(c[1])) {
            if (c.length > 2 && !room[1].equals(c[2]))
                continue;
            int seats = Integer.parseInt(room[3]) * Integer.parseInt(room[4]);
            for (int s = 1; s <= seats; s++) {
                String seat = String.valueOf(s);
                if (c.length > 3 && !c[3].equals(seat))
                    continue;
                if (!seated(u -> sameRoom(u, room[0], room[1]) && u.seat[2].equals(seat)).isEmpty()) {
                    if (c.length > 3)
                        return "FULL " + seat + "|";
                    continue;
                }
                user.seat = new String[] {room[0], room[1], seat};
                int table = table(room, seat);
                return "OK " + room[1] + " " + table + " " + seat + " " + seated(atTable(room, table)).size() + "|";
            }
            return c.length > 3 ? "NOT " + c[3] + "|" : "FULL " + room[1] + "|";
        }
        return "NOT " + (c.length > 2 ? c[2] : c[1]) + "|";
    }

    private String broadcast(User from, String kind, String text, Predicate<User> to) {
        for (User u : sessions.values())
            if (to.test(u))
                u.events.append(kind).append(' ').append(from.name).append(' ').append(text).append('|');
        return "OK|";
    }

    private static String[] game(String id) {
        for (String[] g : GAMES)
            if (g[0].equals(id))
                return g;
        return null;
    }

    private static List<String[]> rooms(String game) {
        List<String[]> r = new ArrayList<>();
        for (String[] room : ROOMS)
            if (room[0].equals(game))
                r.add(room);
        return r;
    }

    private static String[] room(String game, String id) {
        for (String[] room : rooms(game))
            if (room[1].equals(id))
                return room;
        return null;
    }

    private static int table(String[] room, String seat) {
        return (Integer.parseInt(seat) - 1) / Integer.parseInt(room[4]) + 1;
    }

    private static Predicate<User> atTable(String[] room, int table) {
        return u -> sameRoom(u, room[0], room[1]) && table(room, u.seat[2]) == table;
    }

    private static boolean sameRoom(User u, String game, String room) {
        return u.seat != null && u.seat[0].equals(game) && u.seat[1].equals(room);
    }

    private List<User> seated(Predicate<User> filter) {
        List<User> r = new ArrayList<>();
        for (User u : users.values())
            if (u.seat != null && filter.test(u))
                r.add(u);
        return r;
    }

    private User byName(String name) {
        for (User u : users.values())
            if (u.name.equals(name))
                return u;
        return null;
    }

    private int rank(User user) {
        int rank = 1;
        for (User u : users.values())
            if (u.score > user.score)
                rank++;
        return rank;
    }

    private String info(User u) {
        return "i=" + u.id + "/l=" + u.level + "/s=" + u.score + "/r=" + rank(u) + "/w=" + u.wins + "/o=" + u.losses
                + "/c=" + u.region + "/e=" + u.bio + "/a=" + u.gender + "/p=" + u.points;
    }
}
