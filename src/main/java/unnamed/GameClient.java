/*
 * Client for a text game server that speaks in short commands of the form "c=NAME+arg+arg". Each
 * public call stores its arguments in fields, then request asks buildCommand to turn a numeric
 * code and those fields into a command, and buildUrl to prefix it with server address,
 * credentials, session and a rising sequence number; the OnlineFetcher sends both and returns the
 * reply text. Replies are '|'-separated lines whose last non-empty line is a status starting with
 * OK, and the split helpers cut them apart. Failures leave a title and detail on the ErrorReporter
 * singleton and make the method return null or false. Fields such as gameId, roomId and seatId
 * must be set before the request that reads them, and queueCommand with pollResponse sends several
 * commands in one batch.
 */
package unnamed;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public final class GameClient {
  /**
   * Channel tag sent inside the WEL and REG commands.
   */
  public String channel = "other";

  /**
   * Static, so every instance shares it; it is the first part of every URL and is replaced by
   * waitForWelcome when the server redirects.
   */
  public static String serverAddress = "gs.gameserver.example:9090";

  private String userName;
  private String password;
  /**
   * Stays "-1" until a HELO reply gives a session id; buildCommand sets it back to "-1" for WEL,
   * REG and HELO before buildUrl runs, so those requests carry "-1".
   */
  private String sessionId;
  /**
   * Sent by EDIT and copied into password only after the server answers OK, so later URLs keep the
   * old password if the edit fails.
   */
  private String newPassword;

  /**
   * Game, room and seat context read by buildCommand for LISTROOM, LISTTABLE, LISTUSER, SIT,
   * YELLGAME, YELLROOM and the FX commands; the public methods set it before they send.
   */
  public String gameId;
  public String roomId;
  public String seatId;

  private String nickname;
  private String memberName;
  private String region;
  private String gender;
  private String bio;

  /**
   * Every buildUrl call uses it and then adds one, so each URL carries a distinct number.
   */
  private int requestSeq;
  /**
   * Commands added by queueCommand; flushQueue never removes them, so they are sent again on every
   * poll until clearQueue runs.
   */
  private Vector pendingCommands;
  /**
   * When false, flushQueue sends only a DL poll even if commands are queued.
   */
  private boolean batching;
  /**
   * True while request waits on the transport, so a poll through flushQueue in that window sends
   * nothing and returns null.
   */
  private boolean requesting;
  /**
   * Set by a successful login and cleared by quit or clearLoggedFlag; pollResponse sends nothing
   * while it is false.
   */
  public boolean loggedIn;

  private OnlineFetcher transport;

  public GameClient()
  {
    this.channel = "other";
    // The transport must exist before any request, because every request and poll goes through it.
    this.transport = new OnlineFetcher();
    this.pendingCommands = new Vector(2);
    this.batching = false;
    this.requesting = false;

    initDefaults();
    if (this.channel.equals("message"))
      this.channel = "qf.sony";
  }

  private void initDefaults()
  {
    this.userName = "user";
    this.password = "pass";
    this.sessionId = "-1";
    // Gives a start between 100000 and 999999; for example nextInt 1234567 gives 1234567 % 900000
    // = 334567, plus 100000 = 434567.
    this.requestSeq = 100000 + Math.abs(new Random().nextInt()) % 900000;
    this.newPassword = "";
    this.loggedIn = false;
    this.gameId = "";
    this.roomId = "";
    this.seatId = "";
  }

  /**
   * Sends AWAY and returns true when "OK" appears anywhere in the reply; a null reply returns
   * false and records nothing here.
   */
  public final boolean sendAway()
  {
    String response = null;
    boolean result = false;
    if ((response = request(0, "")) != null) {
      if (response.indexOf("OK") != -1)
        result = true;
      else {
        ErrorReporter.instance().title = "AWAY协议通信错误！";
        ErrorReporter.instance().detail = response;
      }
    }

    return result;
  }

  /**
   * Sends BI; on an "OK <url>" reply the last character of the second token is dropped, and that
   * URL is passed to the transport's image loader.
   */
  public final Image fetchImage()
  {
    String response = null;
    Image result = null;
    if ((response = request(60, "")) != null) {
      String[] buf = split(response, ' ');
      if (buf[0].equals("OK")) {
        result = this.transport.loadImage(buf[1].substring(0, buf[1].length() - 1));
      } else {
        ErrorReporter.instance().title = "BI协议通信错误！";
        ErrorReporter.instance().detail = response;
      }
    }

    return result;
  }

  /**
   * Copies the profile into fields first, because buildCommand reads them when it builds the EDIT
   * command.
   */
  public final boolean editProfile(LoginParams prof)
  {
    String response = null;
    boolean result = false;

    this.nickname = prof.nickname;
    this.newPassword = prof.password;
    this.memberName = prof.memberName;
    this.region = prof.region;
    this.gender = prof.gender;
    this.bio = prof.bio;

    if ((response = request(18, "")) != null) {
      if (response.startsWith("OK")) {
        result = true;
        // From here on buildUrl sends the new password.
        this.password = this.newPassword;
      } else if (response.startsWith("ERR")) {
        System.out.println("getComUrl()=" + serverAddress);
        ErrorReporter.instance().title = "EDIT协议通信错误！";
        ErrorReporter.instance().detail = response;
      }
    }

    return result;
  }

  /**
   * Sends FINDNICK. The reply is user records joined by '|' with the status as the second-to-last
   * piece, because the reply ends in '|'; for example "A|B|OK|" splits into four pieces, so l = 2
   * records.
   */
  public final UserInfo[] findNick(String nick)
  {
    String response = null;
    UserInfo[] usersInfo = null;
    if ((response = request(59, nick)) != null) {
      if (response.startsWith("ERR")) {
        System.out.println("服务器回应错误，可能命令行出错！");
        ErrorReporter.instance().title = "FINDNICK协议通信错误！";
        ErrorReporter.instance().detail = response;
      } else {
        String[] userEntries = split(response, '|');
      
        int l = userEntries.length - 2;
        if (userEntries[l].startsWith("OK")) {
          usersInfo = new UserInfo[l];
          for (int i = 0; i < l; i++) {
            usersInfo[i] = new UserInfo();
            String[] userDetails = split(userEntries[i], '/');
            // Each '/'-separated field starts with a two-character prefix that substring(2)
            // removes; ten fields are read in a fixed order.
            usersInfo[i].userId = userDetails[0].substring(2);
            usersInfo[i].level = userDetails[1].substring(2);
            usersInfo[i].score = userDetails[2].substring(2);
            usersInfo[i].rank = userDetails[3].substring(2);
            usersInfo[i].wins = userDetails[4].substring(2);
            usersInfo[i].losses = userDetails[5].substring(2);
            usersInfo[i].country = userDetails[6].substring(2);
            usersInfo[i].setExtra(userDetails[7].substring(2));
            usersInfo[i].avatar = userDetails[8].substring(2);
            usersInfo[i].points = userDetails[9].substring(2);
          }
        } else {
          ErrorReporter.instance().title = "FINDNICK协议返回信息错误！";
          ErrorReporter.instance().detail = response;
        }
      }
    }
    return usersInfo;
  }

  /**
   * Sets gameId because the FXBUY command reads it. The last character is dropped, the rest is
   * split on spaces, and on OK slot 0 is replaced by gameId. A first token that is neither ERR nor
   * OK is returned unchanged.
   */
  public final String[] buyForex(String gameId, String amountStr)
  {
    String response = null;
    this.gameId = gameId;
    String[] buf = null;
    if ((response = request(80, amountStr)) != null) {
      buf = split(response.substring(0, response.length() - 1), ' ');
      if (buf[0].startsWith("ERR")) {
        System.out.println("服务器回应错误，可能命令行出错！");
        ErrorReporter.instance().title = "FXBUY协议通信错误！";
        ErrorReporter.instance().detail = response.substring(0, response.length() - 1);
        return null;
      }

      if (buf[0].startsWith("OK"))
      buf[0] = gameId;
    }

    return buf;
  }

  /**
   * Same flow as buyForex, but it sends FXSELL.
   */
  public final String[] sellForex(String gameId, String amountStr)
  {
    String response = null;
    this.gameId = gameId;
    String[] buf = null;
    if ((response = request(85, amountStr)) != null) {
      buf = split(response.substring(0, response.length() - 1), ' ');
      if (buf[0].startsWith("ERR")) {
        System.out.println("服务器回应错误，可能命令行出错！");
        ErrorReporter.instance().title = "FXSELL协议通信错误！";
        ErrorReporter.instance().detail = response.substring(0, response.length() - 1);
        return null;
      }

      if (buf[0].startsWith("OK"))
      buf[0] = gameId;
    }

    return buf;
  }

  /**
   * Sends FXLIST. If no OK status is found, the three-slot array of nulls is returned; any
   * exception while parsing returns null.
   */
  public final String[] fetchExchangeRate(String gameId)
  {
    String response = null;
    String[] buf = new String[3];

    if ((response = request(90, gameId)) != null) {
      String[] lines = split(response, '|');
      try {
        int l = lines.length - 2;
        if (lines[0].startsWith("ERR")) {
          System.out.println("服务器回应错误，可能命令行出错！");
          ErrorReporter.instance().title = "FXPRE协议通信错误！";
          ErrorReporter.instance().detail = response;
          buf = null;
          return null;
        }

        if (lines[l].startsWith("OK")) {
          // The rate is the line just before the status. Its third field is decimal seconds,
          // turned into hundredths: "12.5" gives 12500 ms from parseTimeMillis, then 1250.
          buf = split(lines [(l-1)], ' ');
          buf[2] = String.valueOf(parseTimeMillis(buf[2]) / 10L);
        }
      }
      catch (Exception ex)
      {
        System.out.println("获取汇率发生错误！");
        return null;
      }
    }

    return buf;
  }

  /**
   * Sends HELO with the given credentials, which also appear in the URL. On OK it takes the
   * session id from token 1 and returns token 2; if nothing else sets it, the result is "ERROR".
   */
  public final String login(String userName, String password)
  {
    String response = null;
    String result = "ERROR";

    this.userName = userName;
    this.password = password;

    if ((response = request(22, "")) != null) {
      // The reply's last character is cut off before splitting, so the third token carries no
      // trailing separator.
      String trimmed = response.substring(0, response.length() - 1);
      String[] firstLine = split(trimmed, ' ');
      if (firstLine[0].equals("OK")) {
        this.sessionId = firstLine[1];
        this.loggedIn = true;
        result = firstLine[2];
      } else if (firstLine[0].startsWith("ALREADY"))
      {
        // an older session is still open: quit it and log in again
        this.sessionId = firstLine[1];
        // QUIT must carry the old session id from the ALREADY reply, which is why sessionId is set
        // first. If the quit is not answered OK, the result stays "ERROR".
        String quitResponse = request(34, "");
        if (quitResponse != null && quitResponse.startsWith("OK")) {
          result = login(userName, password);
        }
      } else {
        ErrorReporter.instance().title = "用户登陆失败，请检查用户名和密码！";
        ErrorReporter.instance().detail = response;
        // Clearing the credentials makes later URLs carry empty user and password fields.
        this.userName = "";
        this.password = "";
      }
    }

    return result;
  }

  /**
   * Sends LISTGAME with a fixed argument. Each game line is split on spaces into at most 6 pieces,
   * so the row length comes from the reply and not from the [3] allocation.
   */
  public final String[][] listGames()
  {
    String[][] gameInfo = null;
    String response = null;

    if ((response = request(26, "sony_002")) != null) {
      if (response.startsWith("ERR")) {
        System.out.println("列出游戏列表出错!");
        ErrorReporter.instance().title = "LISTGAME协议通信错误！";
        ErrorReporter.instance().detail = response;
      } else {
        String[] gameNames = split(response, '|');
      
        int l = gameNames.length - 2;
        if (gameNames[l].startsWith("OK")) {
          if (l > 0) {
            gameInfo = new String[l][3];
            try {
              for (int i = 0; i < l; i++) 
                gameInfo[i] = splitLimit(gameNames[i], ' ', 6);
            }
            catch (Exception ex) {
              // If parsing fails, the exception is printed and rows filled before the failure are
              // kept; the rest stay null.
              System.out.println(ex.getMessage());
            }
          } else {
            ErrorReporter.instance().title = "没有返回游戏列表！";
          }
        } else {
          ErrorReporter.instance().title = "LISTGAME协议返回信息错误";
          ErrorReporter.instance().detail = response;
        }
      }
    }

    return gameInfo;
  }

  public static String[][] parseGameList(String[] lines)
  {
    String[][] gameInfo = null;

    if (lines.length > 2) {
      if (lines[2].startsWith("ERR")) {
        System.out.println("列出游戏列表出错!");
        ErrorReporter.instance().title = "LISTGAME协议通信错误！";
        ErrorReporter.instance().detail = lines[2];
      }
      int l = lines.length - 1;
      if (lines[l].startsWith("OK")) {
        if (l > 2) {
          gameInfo = new String[l - 2][3];
          try {
            for (int i = 2; i < l; i++) 
              gameInfo[i - 2] = splitLimit(lines[i], ' ', 6);
          }
          catch (Exception ex) {
          }
        }
      } else {
        System.out.println("++++++++++++获得游戏列表信息发生异常" + l + "............" + lines[l]);
        ErrorReporter.instance().title = "LISTGAME协议返回信息错误";
        ErrorReporter.instance().detail = lines[2];
      }
    }

    return gameInfo;
  }

  /**
   * Sends LISTROOM for the current gameId and splits each room line fully on spaces.
   */
  public final String[][] listRooms()
  {
    String[][] roomInfo = null;
    String response = null;

    if ((response = request(28, "")) != null) {
      if (response.startsWith("ERR")) {
        System.out.println("列出游戏房间列表出错!");
        ErrorReporter.instance().title = "LISTROOM协议通信错误！";
        ErrorReporter.instance().detail = response;
      } else {
        String[] roomNames = split(response, '|');
      
        int l = roomNames.length - 2;
        if (roomNames[l].startsWith("OK")) {
          if (l > 0) {
            roomInfo = new String[l][4];
            try {
              for (int i = 0; i < l; i++) roomInfo[i] = split(roomNames[i], ' ');
            }
            catch (Exception ex) {
              System.out.println("listrooms出现错误!");
            }
          } else {
            ErrorReporter.instance().title = "没有返回房间列表";
          }
        } else {
          ErrorReporter.instance().title = "LISTROOM协议返回信息错误！";
          ErrorReporter.instance().detail = response;
        }
      }
    }

    return roomInfo;
  }

  /**
   * Stores roomId for the LISTTABLE command; a reply starting with NOT means the room was not
   * found.
   */
  public final String[][] listTables(String roomId)
  {
    String[][] tableInfo = null;
    String response = null;

    this.roomId = roomId;
    if ((response = request(30, "")) != null) {
      if (response.startsWith("ERR")) {
        System.out.println("列出房间内桌子列表出错!");
        ErrorReporter.instance().title = "LISTTABLE协议通信错误！";
        ErrorReporter.instance().detail = response;
      } else if (response.startsWith("NOT")) {
        System.out.println("找不到房间!");
        ErrorReporter.instance().title = "LISTTABLE协议找不到房间！";
        ErrorReporter.instance().detail = response;
      } else {
        String[] tableNames = split(response, '|');
        int l = tableNames.length - 2;
        if (tableNames[l].startsWith("OK")) {
          if (l > 0) {
            tableInfo = new String[l][2];
            for (int i = 0; i < l; i++) tableInfo[i] = split(tableNames[i], ' ');

          }

        }
        else
        {
          ErrorReporter.instance().title = "LISTTABLE协议返回信息错误！";
          ErrorReporter.instance().detail = response;
        }
      }
    }
    return tableInfo;
  }

  /**
   * Sends LISTUSER for the current game and the given room, then delegates parsing.
   */
  public final UserInfo[] listUsers(String roomId)
  {
    String response = null;
    this.roomId = roomId;
    UserInfo[] users = null;
    if ((response = request(32, "")) != null)
      users = parseUserList(response);

    return users;
  }

  /**
   * Static so that text not fetched by this client can use it too. Each user line is split on
   * spaces into name, level, score, rank, wins and an extra value; a short line throws
   * ArrayIndexOutOfBoundsException.
   */
  public static UserInfo[] parseUserList(String listuser)
  {
    UserInfo[] users = null;
    if (listuser.startsWith("ERR")){
      ErrorReporter.instance().title = "LISTUSER协议通信错误！";
      ErrorReporter.instance().detail = listuser;
    }
    else if (listuser.startsWith("NOT")){
      ErrorReporter.instance().title = "LISTUSER命令找不到房间";
      ErrorReporter.instance().detail = listuser;
    }
    else
    {
      String[] userNames = split(listuser, '|');
 
      int l = userNames.length - 2;
      if (userNames[l].startsWith("OK")) {
        users = new UserInfo[l];
        for (int i = 0; i < l; i++) {
          String[] singleUser = split(userNames[i], ' ');
          users[i] = new UserInfo();
          users[i].name = singleUser[0];
          users[i].level = singleUser[1];
          users[i].score = singleUser[2];
          users[i].rank = singleUser[3];
          users[i].wins = singleUser[4];
          users[i].setExtra(singleUser[5]);
        }
      }
      else 
      {
        ErrorReporter.instance().title = "LISTUSER协议返回信息错误！";
        ErrorReporter.instance().detail = listuser;
      }
    }

    return users;
  }

  /**
   * Same as listUsers, but the command adds seatId as a third argument.
   */
  public final UserInfo[] listUsersAt(String roomId, String seatId)
  {
    String response = null;
    this.roomId = roomId;
    this.seatId = seatId;
    UserInfo[] users = null;

    if ((response = request(35, "")) != null) {
      users = parseUserList(response);
    }
    return users;
  }

  public final String[][] listPacks()
  {
    String response = null;
    String[][] packInfo = null;
    if ((response = request(36, "")) != null) {
      if (response.startsWith("ERR")) {
        ErrorReporter.instance().title = "listpack协议通信错误！";
        ErrorReporter.instance().detail = response;
      }
      else {
        String[] packNames = split(response, '|');
        int l = packNames.length - 2;
        // A reply with no '|' gives one piece and l = -1; the l >= 0 check sends it to the error
        // branch instead of indexing.
        if (l >= 0 && packNames[l].startsWith("OK")) {
          packInfo = new String[l][5];
          for (int i = 0; i < l; i++) {
            packInfo[i] = splitLimit(packNames[i], ' ', 5);
          }
        } else {
          ErrorReporter.instance().title = "listpack协议返回信息错误！";
          ErrorReporter.instance().detail = response;
        }
      }
    }
    return packInfo;
  }

  public final String[][] listMessages(int count)
  {
    String[][] msgInfo = null;
    String reply = null;
    int maxCount = count;
    if ((reply = request(70, String.valueOf(count))) != null) {
      if (reply.startsWith("ERR")) {
        ErrorReporter.instance().title = "MESSAGE协议通信错误！";
        ErrorReporter.instance().detail = reply;
      } else {
        String[] lines = split(reply, '|');
        if (lines[lines.length - 2].startsWith("OK")) {
          // the first line carries the message total after '='
          int l;
          if ((l = Integer.parseInt(lines[0].substring(lines[0].indexOf("=") + 1))) < maxCount)
            maxCount = l;
          msgInfo = new String[maxCount][];
          int i = maxCount;
          while (--i >= 0) {
            msgInfo[i] = splitLimit(lines[(i + 1)], ' ', 5);
          }
        } else {
          ErrorReporter.instance().title = "MESSAGE协议返回信息错误！";
          ErrorReporter.instance().detail = reply;
        }
      }
    }
    return msgInfo;
  }

  /**
   * Sends MOBINFO for the nickname field. The record comes before the first '|' and the status
   * after it; the record's ten '/'-separated fields are parsed as in findNick.
   */
  public final UserInfo getMobileInfo(String nickname)
  {
    this.nickname = nickname;
    UserInfo userInfo = null;
    String response = null;

    if ((response = request(33, "")) != null)
    {
      if (response.startsWith("ERR"))
      {
        System.out.println("服务器回应错误，可能命令行出错！");
        ErrorReporter.instance().title = "MOBINFO协议通信错误！";
        ErrorReporter.instance().detail = response;
      }
      else if( response.startsWith("NOT") ){
        System.out.println("找不到用户！");
        ErrorReporter.instance().title = "MOBINFO命令找不到用户";
        ErrorReporter.instance().detail = response;
      } else {
        String s = response.substring(0, response.indexOf('|'));
        String status = response.substring(response.indexOf('|') + 1);
        if (status.startsWith("OK")) {
          userInfo = new UserInfo();
          String[] detail = split(s, '/');
          userInfo.userId = detail[0].substring(2);
          userInfo.level = detail[1].substring(2);
          userInfo.score = detail[2].substring(2);
          userInfo.rank = detail[3].substring(2);
          userInfo.wins = detail[4].substring(2);
          userInfo.losses = detail[5].substring(2);
          userInfo.country = detail[6].substring(2);
          userInfo.setExtra (detail[7].substring(2));
          userInfo.avatar = detail[8].substring(2);
          userInfo.points = detail[9].substring(2);
        } else {
          ErrorReporter.instance().title = "MOBINFO协议返回信息错误！";
          ErrorReporter.instance().detail = response;
        }
      }
    }

    return userInfo;
  }

  /**
   * Sends POINT. The trimmed reply is split on commas; the first part must hold three space
   * tokens, whose second and third become result[0] and result[1], and later parts move up by one.
   * For example "OK 5 7,x,y|" gives ["5","7","x","y"].
   */
  public final String[] getPoints(String url)
  {
    String response = null;
    String[] result = null;
    if ((response = request(75, url)) != null)
    {
      if (response.startsWith("OK"))
      {
        String trimmed = response.substring(0, response.length() - 1);
        String[] portions = split(trimmed, ',');
        result = new String[portions.length + 1];
        String[] first = split(portions[0], ' ');
        if (first.length == 3) {
          result[0] = first[1];
          result[1] = first[2];
          int i = portions.length;
          while (--i >= 1) {
            result[(i + 1)] = portions[i];
          }
        } else {
          // This branch returns the array already allocated, with all slots null, not null.
          System.out.println("POINT协议返回错误！");
          ErrorReporter.instance().title = "POINT协议返回错误！";
          ErrorReporter.instance().detail = response;
        }

      }
      else if (response.startsWith("ERR"))
      {
        System.out.println("服务器回应错误，可能命令行出错！");
        ErrorReporter.instance().title = "POINT协议通信错误！";
        ErrorReporter.instance().detail = response;
      }
    }

    return result;
  }

  /**
   * Synchronized, and it clears loggedIn before sending so pollResponse stops polling at once. The
   * flag is restored only when the reply starts with ERR, so a null or other reply leaves the
   * client logged out.
   */
  public synchronized final boolean quit()
  {
    String response = null;

    if (this.loggedIn) {
      this.loggedIn = false;
      // Uses the overload that passes network mode 100 to the transport.
      if ((response = request(34, "", 100)) != null) {
        if (response.startsWith("OK")) {
          return true;
        }
        if (response.startsWith("ERR")) {
          System.out.println("QUIT命令回应错误");
          ErrorReporter.instance().title = "QUIT协议通信错误！";
          ErrorReporter.instance().detail = response;
          this.loggedIn = true;
        }
      }

    }

    return false;
  }

  /**
   * Sends RUN and returns true only when the reply starts with OK.
   */
  public final boolean runGame()
  {
    String response = null;
    boolean result = false;
    if ((response = request(38, "")) != null) {
      if (response.startsWith("OK"))
        result = true;
      else if (response.startsWith("ERR")) {
        System.out.println("RUN命令回应错误");
        ErrorReporter.instance().title = "RUN协议通信错误！";
        ErrorReporter.instance().detail = "RUNERR";
        result = false;
      }
    }

    return result;
  }

  /**
   * Copies the registration data into the fields REG reads. It always returns a two-slot array:
   * the first two reply tokens after OK, the second without its last character, or two nulls on
   * failure.
   */
  public final String[] register(LoginParams param)
  {
    String response = null;
    String[] result = new String[2];
    this.password = param.password;
    this.memberName = param.memberName;
    this.region = param.region;
    this.gender = param.gender;
    this.bio = param.bio;

    if ((response = request(5, "")) != null) {
      String[] buf = split(response, ' ');
      if (buf[0].startsWith("OK")) {
        result[0] = buf[1];
        result[1] = buf[2].substring(0, buf[2].length() - 1);
      } else if (response.startsWith("EXIST")) {
        System.out.println("注册失败,用户已存在!");
        ErrorReporter.instance().title = new StringBuffer("REG命令回应注册用户已存在").append(response).toString();
        ErrorReporter.instance().detail = response;
      } else if (response.startsWith("ERR")) {
        System.out.println("注册失败!");
        ErrorReporter.instance().title = new StringBuffer("REG协议通信错误！").append(response).toString();
        ErrorReporter.instance().detail = response;
      } else {
        System.out.println("注册失败!");
        ErrorReporter.instance().title = new StringBuffer("返回信息:").append(response).toString();
        ErrorReporter.instance().detail = response;
      }
    }

    return result;
  }

  /**
   * Stores room and seat for the SIT command, which is followed by COMMIT in the same request;
   * success needs the reply to start with OK and end with "OK|".
   */
  public final boolean sitDown(String roomId, String seatId)
  {
    String response = null;
    boolean result = false;
    this.roomId = roomId;
    this.seatId = seatId;

    if ((response = request(42, "")) != null) {
      if (response.startsWith("OK") && response.endsWith("OK|"))
        result = true;
      else {
        if (response.startsWith("ALREADY"))
        {
          ErrorReporter.instance().title = "不能重复进入房间！";
         } else if (response.startsWith("FULL"))
        {
          ErrorReporter.instance().title = "该座位已有人,请另选座位!";
         } else if (response.startsWith("HIGH"))
          ErrorReporter.instance().title = "你的分数太高，请进入更高级的房间!";
        else
          ErrorReporter.instance().title = "SIT协议通信错误！";
        ErrorReporter.instance().detail = response;
      }

    }

    return result;
  }

  /**
   * Sends SIT with only the game id. A reply that is not an error and ends in "OK|" has those
   * three characters removed, and on OK the four fields are taken, including the room id.
   */
  public final String[] sitInRoom()
  {
    String response = null;
    String[] buf = new String[4];

    if ((response = request(43, "")) != null) {
      if ((response.startsWith("ERR")) || (!response.endsWith("OK|"))) {
    ErrorReporter.instance().title = "SIT1协议通信错误！";
    ErrorReporter.instance().detail = response;
    return null;
      }
      response = response.substring(0, response.length() - 3);
      String[] parts = split(response, ' ');

      if (parts[0].equals("OK")) {
        buf[0] = parts[1];
        buf[1] = parts[2];
        buf[2] = parts[3];
        buf[3] = parts[4].substring(0, parts[4].length() - 1);
        // The room is chosen by the reply, so later room commands use the room the server placed
        // the client in.
        this.roomId = buf[0];
      } else if (parts[0].indexOf("NOT") != -1) {
    ErrorReporter.instance().title = "找不到房间！";
    ErrorReporter.instance().detail = response;
      }
      else if (parts[0].indexOf("FULL") != -1)
      {
    ErrorReporter.instance().title = "房间已满！";
    ErrorReporter.instance().detail = response;
      }

      // NOT and FULL replies still return the four-slot array, left all null, not null.
      return buf;
    }

    return null;
  }

  /**
   * Like sitInRoom, but the room comes from the caller and roomId is not changed from the reply.
   */
  public final String[] sitInTable(String roomId)
  {
    String response = null;
    String[] buf = new String[4];
    this.roomId = roomId;
    if ((response = request(44, "")) != null) {
      if ((response.startsWith("ERR")) || (!response.endsWith("OK|"))) {
    ErrorReporter.instance().title = "SIT2Y协议通信错误！";
    ErrorReporter.instance().detail = response;
    return null;
      }
      response = response.substring(0, response.length() - 3);
      String[] parts = split(response, ' ');

      if (parts[0].equals("OK")) {
        buf[0] = parts[1];
        buf[1] = parts[2];
        buf[2] = parts[3];
        buf[3] = parts[4].substring(0, parts[4].length() - 1);
      }
      else if (parts[0].indexOf("NOT") != -1) {
    ErrorReporter.instance().title = "找不到房间!";
    ErrorReporter.instance().detail = response;
      }
      else if (parts[0].indexOf("FULL") != -1)
      {
    ErrorReporter.instance().title = "房间已满！";
    ErrorReporter.instance().detail = response;
      }

      return buf;
    }

    return null;
  }

  /**
   * Sends STAND; on ERR the detail is set to the fixed text "STANDNOT", not the reply.
   */
  public final boolean standUp()
  {
    String response = null;
    boolean result = false;

    if ((response = request(46, "")) != null) {
      if (response.startsWith("OK"))
        result = true;
      else if (response.startsWith("ERR"))
      {
        ErrorReporter.instance().title = "Stand协议错误！";
        ErrorReporter.instance().detail = "STANDNOT";
      } else {
        ErrorReporter.instance().detail = response;
        ErrorReporter.instance().title = "STAND协议通信错误！";
      }
    }

    return result;
  }

  /**
   * The recipient goes into memberName, the same field REG and EDIT read. The message is escaped
   * so its '+' and '&' cannot split the command.
   */
  public final boolean talk(String memberName, String message)
  {
    String response = null;
    boolean result = false;
    this.memberName = memberName;

    if ((response = request(47, escape(message))) != null) {
      if (response.startsWith("OK"))
        result = true;
      else if (response.startsWith("ERR")) {
        System.out.println("服务器返回错误，可能是命令行格式错误！");
        ErrorReporter.instance().title = "TALK协议通信错误！";
        ErrorReporter.instance().detail = response;
      } else if (response.startsWith("NOT")) {
        System.out.println("找不到用户！");
        ErrorReporter.instance().title = "找不到用户!";
        ErrorReporter.instance().detail = response;
      }
    }

    return result;
  }


  /**
   * Sends TALKTABLE with the escaped message to the current table; no recipient field is used.
   */
  public final boolean talkTable(String message)
  {
    String response = null;
    boolean result = false;

    if ((response = request(110, escape(message))) != null) {
      if (response.startsWith("OK"))
        result = true;
      else if (response.startsWith("ERR")) {
        System.out.println("服务器返回错误，可能是命令行格式错误！");
        ErrorReporter.instance().title = "TALK协议通信错误！";
        ErrorReporter.instance().detail = response;
      }
    }

    return result;
  }

  /**
   * Same parsing as getMobileInfo, but the user is given by id in the USERINFO command.
   */
  public final UserInfo getUserInfo(String userID) {
    String response = null;
    UserInfo userInfo = null;
    if ((response = request(65, userID)) != null)
    {
      if (response.startsWith("ERR"))
      {
        System.out.println("服务器回应错误，可能命令行出错！");
        ErrorReporter.instance().title = "USERINFO协议通信错误！";
        ErrorReporter.instance().detail = response;
      }
      else if( response.startsWith("NOT") ){
        System.out.println("找不到用户！");
        ErrorReporter.instance().title = "找不到用户";
        ErrorReporter.instance().detail = response;
      } else {
        String s = response.substring(0, response.indexOf('|'));
        String status = response.substring(response.indexOf('|') + 1);
        if (status.startsWith("OK")) {
          userInfo = new UserInfo();
          String[] detail = split(s, '/');
          userInfo.userId = detail[0].substring(2);
          userInfo.level = detail[1].substring(2);
          userInfo.score = detail[2].substring(2);
          userInfo.rank = detail[3].substring(2);
          userInfo.wins = detail[4].substring(2);
          userInfo.losses = detail[5].substring(2);
          userInfo.country = detail[6].substring(2);
          userInfo.setExtra(detail[7].substring(2));
          userInfo.avatar = detail[8].substring(2);
          userInfo.points = detail[9].substring(2);
        } else {
          ErrorReporter.instance().title = "USERINFO协议返回信息错误！";
          ErrorReporter.instance().detail = response;
        }
      }
    }

    return userInfo;
  }

  public final String waitForWelcome(String clientName)
  {
    boolean finished = false;
    String response = null;
    String[] result = new String[4];

    // follows server redirects until the server answers with 0.0.0.0
    while (!finished) {
      result = new String[4];
      // The array is fresh on each pass, so a null reply here makes the method return null.
      if ((response = request(2, clientName)) == null)
          break;
      try {
        if (response.startsWith("OK")) {
          result = splitLimit(response, ' ', 4);

          if (result[1].equals("0.0.0.0")) {
            finished = true;
          } else {
            // For example "OK h p text|" sets the address to "h:p", and the next WEL goes to that
            // server.
            setServerAddress(new StringBuffer(result[1]).append(":").append(result[2]).toString());
          }

        } else {
          finished = true;
        }

      }
      catch (Exception ex)
      {
        finished = true;
        System.out.println("接收欢迎信息发生错误!");
        ErrorReporter.instance().title = "WEL协议通信异常！";
        ErrorReporter.instance().detail = "WELERR";
      }
    }

    if (result[3] != null) {
      // Returns the fourth field without its last character.
      return result[3].substring(0, result[3].length() - 1);
    }
    return null;
  }

  /**
   * Sends YELL with the escaped text; true only on an OK reply.
   */
  public final boolean yell(String msg)
  {
    String response;
    if ((response = request(48, escape(msg))) != null) {
      if (response.startsWith("OK"))
        return true;
      if (response.startsWith("ERR")) {
        System.out.println("发送大喇叭失败！");
        ErrorReporter.instance().title = "YELL协议通信错误！";
        ErrorReporter.instance().detail = response;
      }
    }

    return false;
  }

  /**
   * As yell, but YELLGAME also carries the current gameId.
   */
  public final boolean yellGame(String msg)
  {
    String response;
    if ((response = request(53, escape(msg))) != null) {
      if (response.startsWith("OK"))
        return true;
      if (response.startsWith("ERR")) {
        System.out.println("发送大喇叭失败！");
        ErrorReporter.instance().title = "YELLGAME协议通信错误！";
        ErrorReporter.instance().detail = response;
      }
    }

    return false;
  }

  /**
   * As yell, but YELLROOM also carries the current gameId and roomId.
   */
  public final boolean yellRoom(String msg)
  {
    String response;
    if ((response = request(58, escape(msg))) != null) {
      if (response.startsWith("OK"))
        return true;
      if (response.startsWith("ERR")) {
        System.out.println("发送大喇叭失败！");
        ErrorReporter.instance().title = "YELLROOM协议通信错误！";
        ErrorReporter.instance().detail = response;
      }
    }

    return false;
  }

  public final Player playMusic(String url)
  {
    try {
      // Any exception from the loader is caught and printed, and null is returned.
      return this.transport.loadMusic(url);
    } catch (Exception e) {
      System.out.println("播放音乐错误。");
    }
    return null;
  }

  /**
   * Goes through sendRaw, so no NOTLOG check is made; any non-null reply counts as success. The
   * URL is appended without escaping.
   */
  public final boolean trackPlay(String url)
  {
    boolean result = false;
    String response = null;

    if ((response = sendRaw(new StringBuffer("c=TRACK+").append(url).toString())) != null) {
      result = true;
    }

    return result;
  }

  /**
   * Polls only while logged in, through flushQueue, which may send queued commands.
   */
  public final String pollResponse()
  {
    String response = null;

    if (this.loggedIn) {
      response = flushQueue();
      // loggedIn can be cleared while flushQueue waits, for example by a quit; the reply is then
      // discarded.
      if (!this.loggedIn)
        return null;

      // A reply is passed on only if it ends with "OK|"; other non-null replies are dropped as
      // null. The queue is not cleared here.
      if ((response == null) || (response.endsWith("OK|"))) {
        return response;
      }
      return null;
    }

    return response;
  }

  // Builds the protocol command string for the given request code.
  private String buildCommand(int req, String param)
  {
    String command = null;
    // Unknown codes fall to default and return null. Parameters are appended as given; the callers
    // escape free text beforehand.
    switch (req)
    {
    case 0:
      command = "c=AWAY";
      break;
    case 2:
      // AppState status 300 chooses a different fourth WEL field. Both forms append LISTGAME, so
      // the welcome reply also holds the game list.
      if (AppState.instance().status == 300) {
    command = new StringBuffer("c=WEL+").append(param).append("|").append(AppState.instance().clientName).append("|").append(this.channel).append("|0011&c=LISTGAME+").append("sony_002").toString();
      }
      else {
    command = new StringBuffer("c=WEL+").append(param).append("|").append(AppState.instance().clientName).append("|").append(this.channel).append("|1011&c=LISTGAME+").append("sony_002").toString();
      }
      this.sessionId = "-1";
      break;
    case 5:
      command = new StringBuffer("c=REG+p=").append(this.password).append("/n=").append(this.memberName).append("/a=").append(this.region).append("/g=").append(this.gender).append("/b=").append(this.bio).append("/f=").append(this.channel).toString();
      this.sessionId = "-1";
      break;
    case 10:
      command = "c=COMMIT";
      break;
    case 14:
      command = "c=DL";
      break;
    case 18:
      command = new StringBuffer("c=EDIT+p=").append(this.newPassword).append("/n=").append(this.memberName).append("/a=").append(this.region).append("/g=").append(this.gender).append("/b=").append(this.bio).toString();
      break;
    case 22:
      command = new StringBuffer("c=HELO+").append(this.userName).append("+").append(this.password).toString();
      this.sessionId = "-1";
      break;
    case 26:
      command = new StringBuffer("c=LISTGAME+").append(param).toString();
      break;
    case 28:
      command = new StringBuffer("c=LISTROOM+").append(this.gameId).toString();
      break;
    case 30:
      command = new StringBuffer("c=LISTTABLE+").append(this.gameId).append("+").append(this.roomId).toString();
      break;
    case 32:
      command = new StringBuffer("c=LISTUSER+").append(this.gameId).append("+").append(this.roomId).toString();
      break;
    case 33:
      command = new StringBuffer("c=MOBINFO+").append(this.nickname).toString();
      break;
    case 34:
      command = "c=QUIT";
      break;
    case 35:
      command = new StringBuffer("c=LISTUSER+").append(this.gameId).append("+").append(this.roomId).append("+").append(this.seatId).toString();
      break;
    case 36:
      command = "c=LISTPACK";
      break;
    case 38:
      command = "c=RUN";
      break;
    case 42:
      // The three SIT forms differ in their arguments: code 42 sends game, room and seat, code 43
      // sends game only and code 44 sends game and room. Each form is followed by COMMIT.
      command = new StringBuffer("c=SIT+").append(this.gameId).append("+").append(this.roomId).append("+").append(this.seatId).append("&c=COMMIT").toString();
      break;
    case 43:
      command = new StringBuffer("c=SIT+").append(this.gameId).append("&c=COMMIT").toString();
      break;
    case 44:
      command = new StringBuffer("c=SIT+").append(this.gameId).append("+").append(this.roomId).append("&c=COMMIT").toString();
      break;
    case 46:
      command = "c=STAND";
      break;
    case 47:
      command = new StringBuffer("c=TALK+").append(this.memberName).append("+").append(param).toString();
      break;
    case 48:
      command = new StringBuffer("c=YELL+").append(param).toString();
      break;
    case 53:
      command = new StringBuffer("c=YELLGAME+").append(this.gameId).append("+").append(param).toString();
      break;
    case 58:
      command = new StringBuffer("c=YELLROOM+").append(this.gameId).append("+").append(this.roomId).append("+").append(param).toString();
      break;
    case 59:
      // FINDNICK always sends the fixed second argument "5".
      command = new StringBuffer("c=FINDNICK+").append(param).append("+").append("5").toString();
      break;
    case 60:
      command = "c=BI";
      break;
    case 62:
      command = "c=BM";
      break;
    case 65:
      command = new StringBuffer("c=USERINFO+").append(param).toString();
      break;
    case 70:
      command = new StringBuffer("c=MESSAGE+0+").append(param).toString();
      break;
    case 75:
      command = new StringBuffer("c=POINT+").append(param).toString();
      break;
    case 80:
      command = new StringBuffer("c=FXBUY+").append(this.gameId).append("+").append(param).toString();
      break;
    case 85:
      command = new StringBuffer("c=FXSELL+").append(this.gameId).append("+").append(param).toString();
      break;
    case 90:
      command = new StringBuffer("c=FXLIST+").append(param).toString();
      break;
    case 110:
      command = "c=TALKTABLE+" + param;
      break;
    default:
      break;
    }
    return command;
  }

  /**
   * Unlike request, this path leaves the requesting flag alone and keeps NOTLOG replies, but it
   * still uses a fresh sequence number from buildUrl.
   */
  public final String sendRaw(String fullCmd)
  {
    return this.transport.fetch(buildUrl(), fullCmd);
  }

  /**
   * Same steps as the two-argument request, but it passes networkMode to fetchWithMode; quit uses
   * it with 100.
   */
  private String request(int req, String param, int networkMode)
  {
    String response = null;
    String command = buildCommand(req, param);
    this.requesting = true;
    // buildCommand runs before buildUrl, so a sessionId reset to "-1" in buildCommand already
    // shows in this URL.
    response = this.transport.fetchWithMode(buildUrl(), command, networkMode);
    this.requesting = false;

    // A NOTLOG reply becomes null, so every caller takes its failure path, and the reporter
    // records NOTLOG.
    if ((response != null) && (response.startsWith("NOTLOG"))) {
      response = null;
      ErrorReporter.instance().title = "NOTLOG";
      ErrorReporter.instance().detail = "NOTLOG";
    }

    return response;
  }

  private String request(int req, String param)
  {
    String response = null;
    String command = buildCommand(req, param);
    this.requesting = true;
    response = this.transport.fetch(buildUrl(), command);
    this.requesting = false;

    if ((response != null) && (response.startsWith("NOTLOG"))) {
      response = null;
      ErrorReporter.instance().title = "NOTLOG";
      ErrorReporter.instance().detail = "NOTLOG";
    }

    return response;
  }

  /**
   * The id is the queue index at the time of queueing; clearQueue starts numbering from zero
   * again. Queueing also turns batching on.
   */
  public final int queueCommand(int req, String param) {
    String cmd = buildCommand(req, param);
    this.pendingCommands.addElement(cmd);

    int cmdID = this.pendingCommands.size() - 1;
    this.batching = true;

    return cmdID;
  }

  public final void disableBatching() {
    this.batching = false;
  }

  public final void enableBatching() {
    this.batching = true;
  }

  public final void clearQueue() {
    this.pendingCommands.removeAllElements();
  }

  // Sends the queued commands (or a plain DL poll) unless a request is in progress.
  private String flushQueue()
  {
    // Queued commands are joined with '&' and followed by "&c=DL"; for example, queue [A, B] sends
    // "A&B&c=DL". An empty queue, or batching off, sends just "c=DL".
    StringBuffer tmp = new StringBuffer(60);
    String result = null;
    int i;
    if ((i = this.pendingCommands.size()) > 0 && 
      (this.batching)) {
      if (i > 1) {
        for (int j = 0; j < i - 1; j++) {
          tmp.append(this.pendingCommands.elementAt(j)).append("&");
        }
      }
      tmp.append(this.pendingCommands.elementAt(i - 1));
      tmp.append("&c=DL");
    } else {
      tmp = new StringBuffer(buildCommand(14, ""));
    }

    // Nothing is sent while a request is running, and null comes back.
    if (!this.requesting) {
      result = this.transport.fetch(buildUrl(), tmp.toString());
    }
    return result;
  }

  // server/user/password/session/sequence/version/platform
  private String buildUrl()
  {
    // Fields are joined with '/', with the fixed value "11071" and the AppState platform last; the
    // password is sent in every URL.
    return new StringBuffer(String.valueOf(serverAddress)).append("/").append(this.userName).append("/").append(this.password).append("/").append(this.sessionId).append("/").append(this.requestSeq++).append("/").append("11071").append("/").append(AppState.instance().platform).toString();
  }

  /**
   * Turns decimal seconds into milliseconds, padding or cutting the fraction to three digits:
   * "12.5" gives 12500, "3.14159" gives 3141 and "7" gives 7000. A non-numeric part throws
   * NumberFormatException.
   */
  public static long parseTimeMillis(String res)
  {
    String[] parts = splitLimit(res, '.', 2);
    long retval;
    if (parts.length == 2) {
      int len = parts[1].length();
      if (len < 3)
      {
        for (int i = 0; i < 3 - len; i++)
          parts[1] = parts[1].concat("0");
      }
      else if (len > 3) {
        parts[1] = parts[1].substring(0, 3);
      }
      retval = Long.parseLong(parts[0]) * 1000 + Integer.parseInt(parts[1]);
    } else {
      retval = Long.parseLong(parts[0]) * 1000;
    }
    return retval;
  }

  public static String[] split(String val, char delim)
  {
    // A limit of 0 splits at every delimiter.
    return splitLimit(val, delim, 0);
  }

  /**
   * Empty pieces are kept, so a trailing delimiter leaves a final "", and the result always has at
   * least one piece. A limit of 2 or more stops after limit-1 cuts and keeps the rest whole: "a b
   * c d" with limit 2 gives ["a", "b c d"].
   */
  public static String[] splitLimit(String val, char delim, int limit)
  {
    Vector v = new Vector(10);
    int count = 0;
    int i = 0;

    while ((i = val.indexOf(delim, i)) != -1) {
      v.addElement(val.substring(count, i));
      count = ++i;
      if ((limit > 0) && (v.size() == limit - 1)) {
        break;
      }
    }
    v.addElement(val.substring(count));

    String[] r = new String[v.size()];
    int k = v.size();
    while (--k >= 0)
      r[k] = ((String)v.elementAt(k));
    return r;
  }

  /**
   * Same as splitLimit with a multi-character delimiter; the search resumes after the whole
   * delimiter, so "a::b" split on "::" gives ["a", "b"].
   */
  public static String[] splitByString(String val, String delim, int limit)
  {
    Vector v = new Vector(10);
    int count = 0;
    int i = 0;

    while ((i = val.indexOf(delim, i)) != -1) {
      v.addElement(val.substring(count, i));
      count = (i += delim.length());
      if ((limit > 0) && (v.size() == limit - 1)) {
        break;
      }
    }
    v.addElement(val.substring(count));

    String[] r = new String[v.size()];
    int k = v.size();
    while (--k >= 0)
      r[k] = ((String)v.elementAt(k));
    return r;
  }

  /**
   * An empty address is ignored, and the current server stays.
   */
  private static void setServerAddress(String address)
  {
    if (address.length() > 0)
      serverAddress = address;
  }

  // Replaces the protocol separators '+' and '&' with their full-width forms.
  public static String escape(String value)
  {
    // '+' and '&' become their full-width forms, U+FF0B and U+FF06, so user text cannot break the
    // server's argument and command separators; other characters are copied unchanged.
    StringBuffer tmp = new StringBuffer(30);
    for (int i = 0; i < value.length(); i++) {
      char c;
      if ((c = value.charAt(i)) == '+')
        tmp.append('＋');
      else if (c == '&')
        tmp.append('＆');
      else {
        tmp.append(c);
      }

    }

    return tmp.toString();
  }

  /**
   * Reverses escape; any full-width '+' or '&' the user typed also comes back as ASCII.
   */
  public static String unescape(String value)
  {
    return replaceAll(replaceAll(value, "＆", "&"), "＋", "+");
  }

  /**
   * Replaces matches from left to right without overlap; for example "a＆b＆" becomes "a&b&".
   */
  private static String replaceAll(String src, String pattern, String replace)
  {
    StringBuffer newsrc = new StringBuffer(30);
    int i;
    int j = 0;
    while ((i = src.indexOf(pattern, j)) != -1) {
      newsrc.append(src.substring(j, i));
      newsrc.append(replace);
      j = i + pattern.length();
    }
    newsrc.append(src.substring(j));
    return newsrc.toString();
  }

  /**
   * Loads directly through the transport, without a protocol command.
   */
  public final Image loadImage(String url)
  {
    return this.transport.loadImage(url);
  }

  /**
   * Marks the session as gone without sending QUIT, which stops pollResponse.
   */
  public final void clearLoggedFlag()
  {
    this.loggedIn = false;
  }
}
