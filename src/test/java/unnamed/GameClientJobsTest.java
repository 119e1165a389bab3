/*
 * Exercises each GameClient request end to end against a GameServer started on fresh ports for
 * every test. MicroEmulator runs headless once for the whole class, so the MIDP classes work.
 * Before each test the static addresses, the network mode, the client identity and the error
 * fields are reset, because AppState and ErrorReporter are singletons and the addresses are
 * static, so values would otherwise leak between tests. Helpers register and log in a member, or
 * also seat them. A new server numbers members from 10001, so the first member registered in a
 * test is 10001 and the second 10002.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.net.ServerSocket;
import javax.microedition.lcdui.Image;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.Headless;
import stubs.GameServer;

/**
 * Each job of GameClient, through the gateway stand-in to the game-server stand-in, in
 * MicroEmulator with the phone's socket stand-in.
 */
public class GameClientJobsTest {
    /**
     * A new server per test means users, sessions, seats and ids never carry over.
     */
    GameServer server;

    @BeforeClass
    public static void startEmulator() {
        // Headless AWT lets the emulator start without a display; the property is set before
        // Headless.main starts it.
        System.setProperty("java.awt.headless", "true");
        // Starts MicroEmulator once for the class, naming stubs.PhoneSocket as the implementation
        // and asking for the system class loader for the application.
        Headless.main(new String[] {"--impl", "stubs.PhoneSocket", "--appclassloader", "system"});
    }

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick free ports for the gateway, lobby and game server; the
        // getters read them back.
        server = new GameServer(0, 0, 0);
        // Clients go to the game server directly, so only the welcome test points them at the
        // lobby.
        GameClient.serverAddress = server.gameAddress();
        OnlineFetcher.gatewayAddress = server.gatewayAddress();
        // The mode lives in the singleton and the socket tests change it, so it is put back to -1
        // each time.
        AppState.instance().networkMode = -1;
        AppState.instance().clientName = "tester";
        AppState.instance().platform = "j2me";
        // Cleared so that a test's error checks see only errors raised in that test.
        ErrorReporter.instance().title = null;
        ErrorReporter.instance().errorMessage = null;
    }

    @After
    public void stopServer() {
        // A delay of 0 closes the three servers at once.
        server.stop();
    }

    /**
     * GameServer.register answers ERR when the password or the name is missing; the nickname is
     * left null.
     */
    static LoginParams params(String name, String password) {
        LoginParams p = new LoginParams();
        p.password = password;
        p.memberName = name;
        p.region = "cn";
        p.gender = "f";
        p.bio = "hello";
        return p;
    }

    /** A client that has registered the member name and logged in. */
    static GameClient user(String name) {
        GameClient client = new GameClient();
        // login answers the member name, so the assertion shows the session was opened.
        String[] account = client.register(params(name, "pw"));
        assertEquals(name, client.login(account[0], "pw"));
        return client;
    }

    static GameClient seated(String name, String game, String room, String seat) {
        GameClient client = user(name);
        // gameId is set first because the seat is chosen by game, room and seat number.
        client.gameId = game;
        assertTrue(client.sitDown(room, seat));
        return client;
    }

    @Test(timeout = 60000)
    public void welcomeMovesToTheGameServerAndListsGames() throws Exception {
        // Starts at the lobby, whose welcome names the game server. The test expects serverAddress
        // to have moved there and the returned text to split into the leading fields and the two
        // games that parseGameList reads.
        GameClient.serverAddress = server.lobbyAddress();
        String rest = new GameClient().waitForWelcome("tester");
        assertEquals(server.gameAddress(), GameClient.serverAddress);
        String[][] games = GameClient.parseGameList(GameClient.split(rest, '|'));
        assertEquals(2, games.length);
        assertEquals("chess", games[0][0]);
        assertEquals("Cards", games[1][1]);
        // A port with no listener makes the welcome fail with NETERR.
        GameClient.serverAddress = freeAddress();
        assertNull(new GameClient().waitForWelcome("tester"));
        assertEquals("NETERR", ErrorReporter.instance().errorMessage);
    }

    @Test
    public void registerGivesIdAndPasswordThatLogIn() {
        GameClient client = new GameClient();
        String[] account = client.register(params("reg", "secret"));
        // The first member of a fresh server gets id 10001, and the password comes back as it was
        // sent.
        assertArrayEquals(new String[] {"10001", "secret"}, account);
        assertEquals("reg", client.login("10001", "secret"));
        assertTrue(client.loggedIn);
    }

    @Test
    public void loginWhileLoggedInElsewhereQuitsTheOlderSession() {
        GameClient first = user("twice");
        // The server answers ALREADY to a second login while a session is open. This login still
        // succeeds, and the first client's next request then finds no session and gets NOTLOG.
        assertEquals("twice", new GameClient().login("10001", "pw"));
        assertFalse(first.sendAway());
        assertEquals("NOTLOG", ErrorReporter.instance().title);
    }

    @Test
    public void editProfileRenamesTheMember() {
        GameClient client = user("old");
        assertTrue(client.editProfile(params("new", "pw2")));
        // MOBINFO looks members up by name, so finding id 10001 under the new name shows the same
        // account was renamed.
        assertEquals("10001", client.getMobileInfo("new").userId);
    }

    @Test
    public void sendAway() {
        assertTrue(user("away").sendAway());
    }

    @Test
    public void listGames() {
        String[][] games = user("lg").listGames();
        assertEquals(2, games.length);
        // Fields are id, name, room count and seated count. Chess has 2 rooms and nobody sits yet.
        assertArrayEquals(new String[] {"chess", "Chess", "2", "0"}, games[0]);
        assertEquals("cards", games[1][0]);
    }

    @Test
    public void listRoomsOfTheGame() {
        GameClient client = user("lr");
        client.gameId = "chess";
        String[][] rooms = client.listRooms();
        assertEquals(2, rooms.length);
        // r2 has 2 tables and nobody seated, so the last field is 0.
        assertArrayEquals(new String[] {"r2", "Master", "2", "0"}, rooms[1]);
    }

    @Test
    public void listTablesCountsWhoSits() {
        // r1 has 3 tables of 2 seats. Seat 3 is at table (3 - 1) / 2 + 1 = 2, so table 2 counts
        // one member and table 3 none.
        GameClient client = seated("lt", "chess", "r1", "3");
        String[][] tables = client.listTables("r1");
        assertEquals(3, tables.length);
        assertArrayEquals(new String[] {"2", "1"}, tables[1]);
        assertEquals("0", tables[2][1]);
    }

    @Test
    public void listUsersOfTheRoomAndOfASeatsTable() {
        GameClient first = seated("lu1", "cards", "r1", "1");
        seated("lu2", "cards", "r1", "2");
        UserInfo[] users = first.listUsers("r1");
        assertEquals(2, users.length);
        assertEquals("lu2", users[1].name);
        // Cards r1 has 4 seats a table. Seats 1 and 2 are both at table 1, and seat 4 names that
        // same table. Seat 5 falls at table 2, which is empty.
        assertEquals(2, first.listUsersAt("r1", "4").length);
        assertEquals(0, first.listUsersAt("r1", "5").length);
    }

    @Test
    public void listPacks() {
        String[][] packs = user("lp").listPacks();
        assertEquals(2, packs.length);
        // A pack row is id, name, price, points and description; the description keeps its spaces
        // as the last field.
        assertEquals("six hundred points and a badge", packs[1][4]);
    }

    @Test
    public void listMessagesShowsTalkNewestFirst() {
        GameClient from = user("ma");
        GameClient to = user("mb");
        assertTrue(from.talk("mb", "one"));
        assertTrue(from.talk("mb", "two"));
        // Messages come newest first, so "two" leads. Fields are number, sender, date, time and
        // text.
        String[][] messages = to.listMessages(5);
        assertEquals(2, messages.length);
        assertEquals("ma", messages[0][1]);
        assertEquals("two", messages[0][4]);
        assertEquals("one", messages[1][4]);
    }

    @Test
    public void mobileInfoByNickAndUserInfoById() {
        GameClient client = user("mi");
        UserInfo byNick = client.getMobileInfo("mi");
        assertEquals("10001", byNick.userId);
        assertEquals("cn", byNick.country);
        UserInfo byId = client.getUserInfo("10001");
        // A new member holds 100 points. Rank is one plus the members with a higher score, so the
        // only member has rank 1.
        assertEquals("100", byId.points);
        assertEquals("1", byId.rank);
    }

    @Test
    public void findNickListsEveryMatch() {
        GameClient client = user("nick1");
        new GameClient().register(params("nick2", "pw"));
        // Both names contain "nick", and matches follow registration order, so the second is
        // 10002.
        UserInfo[] found = client.findNick("nick");
        assertEquals(2, found.length);
        assertEquals("10002", found[1].userId);
    }

    @Test
    public void getPoints() {
        // With no holdings the reply is only the id and the points.
        assertArrayEquals(new String[] {"10001", "100"}, user("pt").getPoints("pack/p1"));
    }

    @Test
    public void sitDown() {
        seated("sd", "chess", "r2", "4");
    }

    @Test
    public void sitInRoomAndInTableTakeTheFirstFreeSeat() {
        GameClient client = user("sr");
        client.gameId = "chess";
        // With neither room nor seat given, the first free seat of the game's first room is taken.
        // The fields are room, table, seat and the count at that table.
        assertArrayEquals(new String[] {"r1", "1", "1", "1"}, client.sitInRoom());
        // A seated member gets ALREADY from SIT, so the member stands before sitting again.
        assertTrue(client.standUp());
        assertArrayEquals(new String[] {"r2", "1", "1", "1"}, client.sitInTable("r2"));
    }

    @Test
    public void standUpFreesTheSeatOnce() {
        GameClient client = seated("st", "chess", "r1", "5");
        assertTrue(client.standUp());
        // The second stand finds no seat, so the server answers ERR and the client reports
        // failure.
        assertFalse(client.standUp());
        assertEquals("Stand协议错误！", ErrorReporter.instance().title);
    }

    @Test
    public void runGameOnlyWhenSeated() {
        GameClient client = user("run");
        // RUN answers ERR until the member has a seat.
        assertFalse(client.runGame());
        client.gameId = "chess";
        assertTrue(client.sitDown("r1", "1"));
        assertTrue(client.runGame());
    }

    @Test
    public void talkAndTalkTableReachThePoll() {
        GameClient from = seated("ta", "chess", "r1", "1");
        GameClient to = seated("tb", "chess", "r1", "2");
        assertTrue(from.talk("tb", "a+b"));
        assertTrue(from.talkTable("gg"));
        // Both messages wait for the receiver's poll in order. The '+' arrives in full-width form
        // because the text went out escaped.
        assertEquals("TALK ta a＋b|TALKTABLE ta gg|OK|", to.pollResponse());
    }

    @Test
    public void yellsReachThePoll() {
        GameClient client = seated("ya", "chess", "r1", "1");
        assertTrue(client.yell("y1"));
        assertTrue(client.yellGame("y2"));
        assertTrue(client.yellRoom("y3"));
        // Every matching session gets the event, the sender's own included, so one member's poll
        // shows all three yells.
        assertEquals("YELL ya y1|YELLGAME ya y2|YELLROOM ya y3|OK|", client.pollResponse());
    }

    @Test
    public void queuedCommandsGoWithThePoll() {
        GameClient client = user("qa");
        // The queued command goes ahead of the poll in the same request. Its OK comes first, and
        // then the poll returns the yell it caused.
        client.queueCommand(48, "hello");
        assertEquals("OK|YELL qa hello|OK|", client.pollResponse());
    }

    @Test
    public void trackPlay() {
        assertTrue(user("tr").trackPlay("music/1"));
    }

    @Test
    public void fetchExchangeRate() {
        String[] rate = user("fx").fetchExchangeRate("chess");
        assertEquals("12", rate[0]);
        assertEquals("10", rate[1]);
        // Chess buys at 12 and sells at 10. The time field is checked against the clock in
        // hundredths of a second, within 1000 of them, which is ten seconds.
        assertTrue(Math.abs(Long.parseLong(rate[2]) - System.currentTimeMillis() / 10) < 1000);
    }

    @Test
    public void buyAndSellForexMovePointsAndHoldings() {
        GameClient client = user("fb");
        // Buying 5 at 12 costs 60 of the 100 starting points, leaving 40. Selling 2 at 10 returns
        // 20, leaving 60 points and 3 held.
        assertArrayEquals(new String[] {"chess", "5", "40"}, client.buyForex("chess", "5"));
        assertArrayEquals(new String[] {"chess", "3", "60"}, client.sellForex("chess", "2"));
        // Holdings now follow the id and the points.
        assertArrayEquals(new String[] {"10001", "60", "chess=3"}, client.getPoints("pack/p1"));
    }

    @Test
    public void accountErrors() {
        GameClient client = new GameClient();
        // Any request but welcome, register or login needs a session, so before login the server
        // answers NOTLOG.
        assertFalse(client.sendAway());
        assertEquals("NOTLOG", ErrorReporter.instance().title);
        client.register(params("err", "pw"));
        assertEquals("ERROR", client.login("10001", "wrong"));
        assertEquals("用户登陆失败，请检查用户名和密码！", ErrorReporter.instance().title);
        // Registering a taken name gets EXIST. The id comes back null and the title starts with
        // the EXIST text.
        assertNull(client.register(params("err", "pw"))[0]);
        assertTrue(ErrorReporter.instance().title.startsWith("REG命令回应注册用户已存在EXIST"));
    }

    @Test
    public void lobbyErrors() {
        GameClient first = seated("ea", "chess", "r1", "1");
        assertNull(first.getMobileInfo("nobody"));
        assertEquals("MOBINFO命令找不到用户", ErrorReporter.instance().title);
        // r9 is not a chess room, so LISTTABLE answers NOT.
        assertNull(first.listTables("r9"));
        assertEquals("LISTTABLE协议找不到房间！", ErrorReporter.instance().title);
        GameClient second = user("eb");
        second.gameId = "chess";
        // Seat 1 of r1 already holds the first member, so SIT answers FULL.
        assertFalse(second.sitDown("r1", "1"));
        assertEquals("该座位已有人,请另选座位!", ErrorReporter.instance().title);
        // 100 at 12 would cost 1200 points against 100 held, so the server refuses.
        assertNull(second.buyForex("chess", "100"));
        assertEquals("FXBUY协议通信错误！", ErrorReporter.instance().title);
    }

    static String freeAddress() throws Exception {
        // Binding port 0 on loopback finds a free port. Closing it at once leaves an address where
        // nothing listens, for the failure tests.
        try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return "127.0.0.1:" + free.getLocalPort();
        }
    }

    @Test
    public void socketThroughTheGateway() {
        // With mode 100 chosen up front, registration still succeeds through the gateway and the
        // mode stays 100.
        AppState.instance().networkMode = 100;
        assertArrayEquals(new String[] {"10001", "pw"}, new GameClient().register(params("sock", "pw")));
        assertEquals(100, AppState.instance().networkMode);
    }

    @Test
    public void socketStraightToTheServerWhenNoGatewayListens() throws Exception {
        // With no gateway listening, the client is expected to reach the server directly, still
        // register and keep mode 100.
        OnlineFetcher.gatewayAddress = freeAddress();
        AppState.instance().networkMode = 100;
        assertArrayEquals(new String[] {"10001", "pw"}, new GameClient().register(params("direct", "pw")));
        assertEquals(100, AppState.instance().networkMode);
    }

    @Test
    public void quitGoesOverTheSocket() {
        GameClient client = user("quit");
        assertTrue(client.quit());
        // The mode was reset to -1, yet after quit it is 100 and the client is logged out.
        assertEquals(100, AppState.instance().networkMode);
        assertFalse(client.loggedIn);
    }

    @Test
    public void fetchImageAndLoadImageGiveThePlaceholder() {
        GameClient client = user("img");
        Image image = client.fetchImage();
        assertEquals(GameServer.IMAGE_WIDTH, image.getWidth());
        assertEquals(GameServer.IMAGE_HEIGHT, image.getHeight());
        // loadImage takes host:port and a path, and any name under /img/ returns the same
        // placeholder.
        image = client.loadImage(server.gameAddress() + "/img/any.png");
        assertEquals(GameServer.IMAGE_WIDTH, image.getWidth());
        assertEquals(GameServer.IMAGE_HEIGHT, image.getHeight());
    }

    @Test
    public void playMusicGivesAPlayer() {
        // No login or server is needed; only a non-null player is checked.
        assertNotNull(new GameClient().playMusic("/music.mid"));
    }

    @Test
    public void nothingListeningGivesNetErr() throws Exception {
        OnlineFetcher.gatewayAddress = freeAddress();
        // Gateway and server share the unused port, so both routes fail. The message is NETERR,
        // and lastUrl holds the command text c=AWAY.
        GameClient.serverAddress = OnlineFetcher.gatewayAddress;
        assertFalse(new GameClient().sendAway());
        assertEquals("NETERR", ErrorReporter.instance().errorMessage);
        assertEquals("c=AWAY", ErrorReporter.instance().lastUrl);
    }
}
