/*
 * A MIDlet that runs the client once from start to end and then destroys itself. startApp only
 * starts a thread. play first fills the static addresses and the shared AppState identity. It then
 * makes the calls in an order where each uses what an earlier one returned or set: login takes
 * register's account, listRooms follows setting gameId from listGames, listTables and sitDown take
 * a room from listRooms, and talkTable and standUp come after sitDown.
 */
package example;

import java.util.Arrays;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import unnamed.AppState;
import unnamed.GameClient;
import unnamed.LoginParams;
import unnamed.OnlineFetcher;

/**
 * Runs one round of the client against the stand-in: welcome, account, lobby, a seat, table talk,
 * the poll, the image, and quit, printing each result. The lobby and gateway addresses come from the
 * command line as -Dserver=host:port and -Dgateway=host:port.
 */
public class ExampleMIDlet extends MIDlet {
    @Override
    protected void startApp() {
        // play makes blocking network calls, so it runs on its own thread and startApp returns at
        // once instead of holding up the MIDlet lifecycle.
        new Thread(this::play).start();
    }

    private void play() {
        // getProperty gives null when the -D option is absent. Both fields are static, so every
        // client in the process shares them.
        GameClient.serverAddress = System.getProperty("server");
        OnlineFetcher.gatewayAddress = System.getProperty("gateway");
        AppState.instance().clientName = "example";
        AppState.instance().platform = "midp2";
        GameClient client = new GameClient();
        // The concatenation is evaluated left to right, so serverAddress is read after
        // waitForWelcome has run and shows any address the welcome moved it to.
        System.out.println("welcome: " + client.waitForWelcome("example") + " (server " + GameClient.serverAddress + ")");

        LoginParams params = new LoginParams();
        params.password = "secret";
        // The clock is taken modulo 100000, so a reading ending in 12345 gives player12345;
        // repeated runs are unlikely to ask for a name already taken.
        params.memberName = "player" + System.currentTimeMillis() % 100000;
        params.region = "cn";
        params.gender = "m";
        params.bio = "example";
        // account[0] is the id and account[1] the password, the pair that login takes.
        String[] account = client.register(params);
        System.out.println("register: " + Arrays.toString(account));
        System.out.println("login: " + client.login(account[0], account[1]));

        String[][] games = client.listGames();
        System.out.println("games: " + Arrays.deepToString(games));
        // gameId has to be set before listRooms, which lists the rooms of that game.
        client.gameId = games[0][0];
        String[][] rooms = client.listRooms();
        System.out.println("rooms: " + Arrays.deepToString(rooms));
        String room = rooms[0][0];
        System.out.println("tables: " + Arrays.deepToString(client.listTables(room)));
        System.out.println("sit down: " + client.sitDown(room, "1"));
        System.out.println("talk at the table: " + client.talkTable("hello"));
        System.out.println("poll: " + client.pollResponse());
        Image image = client.fetchImage();
        // fetchImage's result is checked for null before its size is read.
        System.out.println("image: " + (image == null ? null : image.getWidth() + "x" + image.getHeight()));
        System.out.println("stand up: " + client.standUp());
        System.out.println("quit: " + client.quit());
        // notifyDestroyed tells the platform the MIDlet has ended; the platform does not call
        // destroyApp after it.
        notifyDestroyed();
    }

    @Override
    protected void pauseApp() {
    }

    @Override
    protected void destroyApp(boolean unconditional) {
    }
}
