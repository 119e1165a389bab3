/*
 * Checks GameClient's static text helpers on fixed strings, with no network. They split text on a
 * character or a string, swap the request separators for full-width forms and back, turn seconds
 * into milliseconds, and parse user and game lists. The error cases also check the title or detail
 * that parsing leaves in the shared ErrorReporter.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** The static helpers that GameClient offers its callers. */
public class GameClientHelpersTest {

    @Test
    public void splitsOnCharAndString() {
        // A trailing separator yields a final empty element, so "a|b|" gives three parts.
        assertArrayEquals(new String[] {"a", "b", ""}, GameClient.split("a|b|", '|'));
        // With a limit of 3, the last part keeps the whole rest of the text, spaces included.
        assertArrayEquals(new String[] {"OK", "1.2.3.4", "80 rest of it"},
                GameClient.splitLimit("OK 1.2.3.4 80 rest of it", ' ', 3));
        assertArrayEquals(new String[] {"a", "b", "c::d"}, GameClient.splitByString("a::b::c::d", "::", 3));
    }

    @Test
    public void escapeAndUnescapeTheSeparators() {
        // '+' and '&' become their full-width forms. GameServer.answer splits request bodies only
        // on the plain characters, so escaped text reaches it as one argument. unescape restores
        // the originals.
        assertEquals("1＋1＆2", GameClient.escape("1+1&2"));
        assertEquals("1+1&2", GameClient.unescape(GameClient.escape("1+1&2")));
    }

    @Test
    public void parsesSecondsWithAndWithoutFraction() {
        assertEquals(12000L, GameClient.parseTimeMillis("12"));
        assertEquals(12500L, GameClient.parseTimeMillis("12.5"));
        // The fraction is cut, not rounded, to milliseconds, so .34567 keeps 345.
        assertEquals(12345L, GameClient.parseTimeMillis("12.34567"));
    }

    @Test
    public void parsesUserListAndItsErrors() {
        // Each |-separated record is one user of space-separated fields, and parsing stops at OK.
        // The fourth field is read as the rank and the fifth as the wins.
        UserInfo[] users = GameClient.parseUserList("alice 3 120 7 4 x|bob 2 80 9 1 y|OK|");
        assertEquals(2, users.length);
        assertEquals("alice", users[0].name);
        assertEquals("9", users[1].rank);
        assertEquals("1", users[1].wins);

        // An ERR or NOT reply gives null and sets the singleton's title, so each check must follow
        // its own call.
        assertNull(GameClient.parseUserList("ERR|"));
        assertEquals("LISTUSER协议通信错误！", ErrorReporter.instance().title);
        assertNull(GameClient.parseUserList("NOT|"));
        assertEquals("LISTUSER命令找不到房间", ErrorReporter.instance().title);
    }

    @Test
    public void parsesGamesBetweenLeadingFieldsAndOk() {
        // The first two fields are skipped. Each entry is cut into at most six fields, the last
        // keeping its spaces, so "x y z" becomes "x" and "y z".
        String[][] games = GameClient.parseGameList(
                GameClient.split("welcome|3|g1 Chess 10 2 x y z|g2 Cards 5 1|OK", '|'));
        assertEquals(2, games.length);
        assertArrayEquals(new String[] {"g1", "Chess", "10", "2", "x", "y z"}, games[0]);
        assertEquals("Cards", games[1][1]);
        // An entry with only two fields still counts as a game.
        assertEquals(1, GameClient.parseGameList(GameClient.split("welcome|3|g1 Chess|OK", '|')).length);

        // A list that meets no OK gives null, and the field it stopped at becomes the detail.
        assertNull(GameClient.parseGameList(GameClient.split("welcome|3|ERR no games", '|')));
        assertEquals("ERR no games", ErrorReporter.instance().detail);
    }
}
