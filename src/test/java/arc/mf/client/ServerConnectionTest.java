/*
 * Runs ServerConnection against a StandInServer that is started fresh on a free loopback port
 * before each test and stopped after it. The server holds one user whose password works and one
 * whose password has expired. Each test connects through RemoteServer, logs on, and checks the
 * returned values or the exceptions. server.calls() gives the ordered names of the services the
 * server actually received, so tests can also assert on traffic the client sends on its own, such
 * as a logon or an idle-time ping. Two tests reach into the connection by reflection or hold the
 * server's monitor to control timing.
 */
package arc.mf.client;

import app.AttachmentStream;
import app.ClusterReply;
import app.ConnectionInfo;
import app.ExecutionTarget;
import app.PacketOutputSpec;
import app.ParseNode;
import app.PendingReply;
import app.ServerConnection;
import app.ServiceInput;
import app.StringStream;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import server.StandInServer;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.*;

class ServerConnectionTest
{
   /**
    * The server handles this service before looking up any session: it checks the old password
    * given in the arguments, then judges the new one.
    */
   private static final String CHECK = "authentication.domain.password.check";
   /**
    * Names alice with her current password as the old one; callers append a password element
    * holding the candidate.
    */
   private static final String ALICE = "<domain>d</domain><user>alice</user><old-password>Secret-123</old-password>";

   private StandInServer server;
   /**
    * Built per test from the port the new server returns; every connection in a test comes from
    * it.
    */
   private RemoteServer remote;

   @BeforeEach
   void start() throws Exception
   {
      server = new StandInServer();
      server.addUser("d", "alice", "Secret-123", false);
      server.addUser("d", "bob", "Old-pass-1", true);
      // start() binds port 0, so the system picks a free port, and start returns it for the
      // connection info.
      remote = new RemoteServer(new ConnectionInfo(InetAddress.getLoopbackAddress().getHostAddress(), server.start()));
   }

   @AfterEach
   void stop() throws Exception
   {
      // Closes the listener and every open socket, which ends the connection threads a test left
      // behind.
      server.stop();
   }

   /**
    * Opens a new connection that is already logged on as alice, the starting point for calls that
    * need a session.
    */
   private ServerConnection alice() throws Exception
   {
      ServerConnection c = remote.connect();
      c.logonWithCredentials("d", "alice", "Secret-123");
      return c;
   }

   @Test
   void logonGivesSessionAndLocaleAndRefusesWrongOrExpiredPassword() throws Exception
   {
      ServerConnection c = remote.connect();
      assertNotNull(c.logonWithCredentials("d", "alice", "Secret-123"));
      // The server puts Locale.getDefault() as a language tag in its logon reply, and writers
      // created afterwards are expected to carry that locale.
      assertEquals(Locale.forLanguageTag(Locale.getDefault().toLanguageTag()), ServerConnection.newXmlWriter().locale);
      // A wrong password comes back as the server's ExFailure error. For bob the password matches
      // but is marked expired, so the server sends its password-expired error instead.
      assertThrows(ServerClient.ExAuthenticationFailure.class, () -> remote.connect().logonWithCredentials("d", "alice", "wrong"));
      assertThrows(ServerClient.ExAuthenticationPasswordExpired.class, () -> remote.connect().logonWithCredentials("d", "bob", "Old-pass-1"));
   }

   @Test
   void logonAdoptsSessionOrUsesSessionKeyAsToken() throws Exception
   {
      // The id from this logon is reused twice: logonWithSession adopts it as it is, while
      // logonWithSessionKey sends it as a token and gets a fresh id back.
      String sid = remote.connect().logonWithCredentials("d", "alice", "Secret-123");
      ServerConnection adopted = remote.connect();
      adopted.logonWithSession(sid);
      adopted.invoke("server.ping");
      ServerConnection keyed = remote.connect();
      assertNotEquals(sid, keyed.logonWithSessionKey(sid, "d", "alice"));
      keyed.invoke("server.ping");
      // Adopting sent no logon of its own: the four entries are the first logon, the adopted ping,
      // the token logon and its ping.
      assertEquals(List.of("system.logon", "server.ping", "system.logon", "server.ping"), server.calls());
   }

   @Test
   void invokeReturnsResultAndMapsServerErrors() throws Exception
   {
      ServerConnection c = alice();
      // abc is shorter than 8 characters and uses only one kind of character, so the server lists
      // reasons and reports valid as false.
      assertEquals("false", c.invoke(CHECK, ALICE + "<password>abc</password>").value("valid"));
      // The error reply's message text becomes the exception message unchanged.
      ServerClient.ExServer e = assertThrows(ServerClient.ExServer.class, () -> c.invoke("no.such.service"));
      assertEquals("No such service: no.such.service", e.getMessage());
      // alice's password has not expired, so the server refuses the call with the error class
      // arc.exception.ExNotAuthorized.
      assertThrows(ServerClient.ExNotAuthorized.class, () -> c.invoke("authentication.user.password.expired.set", ALICE + "<password>New-pass-22</password>"));
      ServerConnection stranger = remote.connect();
      // Without a logon the connection has no session, so the call is refused with ExNotConnected.
      assertThrows(ServerClient.ExNotConnected.class, () -> stranger.invoke("server.ping"));
      // Adopting an id that the server never issued does not fail here; the server rejects it on
      // the next call with its session-invalid error.
      stranger.logonWithSession("42");
      assertThrows(ServerClient.ExSessionInvalid.class, () -> stranger.invoke("server.ping"));
   }

   @Test
   void pingSendsAndReceivesAttachments() throws Exception
   {
      ServerConnection c = alice();
      // The server adds up the sizes of all records that follow the request XML, so size-received
      // shows how many bytes ping(100001) sent.
      assertEquals(100001L, c.ping(100001).longValue("size-received"));
      // The server never returns stream-read-time, so the client adds this element itself; only
      // its sign is checked because the time varies.
      ParseNode r = c.pingWithReadTime(70001);
      assertTrue(r.longValue("stream-read-time") >= 0);
      // A stream of unknown length goes as chunked records.
      AttachmentStream unknown = new StringStream("x".repeat(150000), (byte) 0)
      {
         @Override
         public long getLength()
         {
            return -1L;
         }
      };
      // 150000 ASCII characters make 150000 bytes, and the server sums every record up to the
      // message end, so the chunks must total exactly that.
      assertEquals(150000L, c.invoke("server.ping", null, new ServiceInput("data", unknown, null)).longValue("size-received"));
   }

   @Test
   void invokeOverloadsHandOnTargetInputsAndPacketOutputs() throws Exception
   {
      ServerConnection c = alice();
      List asked = new ArrayList();
      // Returns mode 1 with a null target and records each time mode() is asked.
      ExecutionTarget here = new ExecutionTarget()
      {
         public int mode()
         {
            asked.add("mode");
            return 1;
         }

         public String target()
         {
            return null;
         }
      };
      c.invoke(here, "server.ping", null);
      List inputs = List.of(new ServiceInput("data", new StringStream("abc", (byte) 0), null));
      // The three bytes of abc arrive as one attachment, so the server reports 3.
      assertEquals(3L, c.invoke(here, "server.ping", null, inputs, null, null, null, null).longValue("size-received"));
      // Two invokes give two entries, so each invoke asked for the mode once.
      assertEquals(List.of("mode", "mode"), asked);

      List replies = new ArrayList();
      // Takes exactly one output and records each reply it is handed. consume fails the test, so
      // the attachment must arrive as a PendingReply instead of being read inside invoke.
      PacketOutputSpec packets = new PacketOutputSpec()
      {
         public int minOutputs()
         {
            return 1;
         }

         public int maxOutputs()
         {
            return 1;
         }

         public void consume(AttachmentStream in, String mimeType)
         {
            fail("Packets are handed over unread");
         }

         public void add(PendingReply reply)
         {
            replies.add(reply);
         }

         public void add(ClusterReply reply)
         {
            replies.add(reply);
         }
      };
      // size-to-send 5 makes the server announce a 5-byte octet-stream attachment in its reply and
      // send it as a second record.
      c.invoke("server.ping", "<size-to-send>5</size-to-send>", null, packets);
      PendingReply reply = (PendingReply) replies.get(0);
      assertEquals(1, replies.size());
      assertEquals(5L, reply.size);
      assertEquals("application/octet-stream", reply.mimeType);
      // The 5 bytes are still waiting in the reply's channel and are read here, after invoke has
      // returned.
      assertEquals(5, reply.channel.nextPacket().stream().readAllBytes().length);
      // Once the packet has been read through its channel, the next call on the same connection
      // gets a clean reply with nothing sent.
      assertEquals(0L, c.invoke("server.ping").longValue("size-received"));
   }

   @Test
   void aReplyLateFromALiveServerIsAwaited() throws Exception
   {
      ServerConnection c = alice();
      // receiveTimeout is private; a small value set by reflection lets the held lock outlast it
      // within a one-second sleep.
      Field timeout = ServerConnection.class.getDeclaredField("receiveTimeout");
      timeout.setAccessible(true);
      timeout.setInt(c, 300);
      // Runs in a FutureTask so the test thread can hold the server's monitor while the call waits
      // for its reply.
      FutureTask<ParseNode> call = new FutureTask<>(() -> c.invoke("server.ping"));
      // The stand-in serves one call at a time under its lock: holding it keeps the reply back
      // past the timeout, and the probe that follows is answered once it is released.
      synchronized (server)
      {
         new Thread(call).start();
         Thread.sleep(1000);
      }
      // The call must not fail when the timeout passes. It keeps waiting and returns the ping
      // result after the lock is released.
      assertEquals(0L, call.get(10, TimeUnit.SECONDS).longValue("size-received"));
   }

   @Test
   void duplicateSharesSessionAndDisconnectClosesSocket() throws Exception
   {
      ServerConnection c = alice();
      ServerConnection d = c.duplicate(true);
      d.invoke("server.ping");
      d.disconnect();
      // disconnect closes the duplicate's socket, so the next call fails with SocketException and
      // not with a server error.
      assertThrows(SocketException.class, () -> d.invoke("server.ping"));
      c.invoke("server.ping");
      // The duplicate made no logon of its own: there is one logon, then one ping from the
      // duplicate and one from the original.
      assertEquals(List.of("system.logon", "server.ping", "server.ping"), server.calls());
   }

   @Test
   void idleConnectionPingsBeforeItsNextCall() throws Exception
   {
      // The logon reply reports a 10-second timeout. After 9.1 idle seconds, still inside that
      // timeout, the connection is expected to send server.ping ahead of the next call, which the
      // list shows between the two checks.
      server.setSessionTimeout(10);
      ServerConnection c = alice();
      c.invoke(CHECK, ALICE + "<password>abc</password>");
      Thread.sleep(9100);
      c.invoke(CHECK, ALICE + "<password>abc</password>");
      assertEquals(List.of("system.logon", CHECK, "server.ping", CHECK), server.calls());
   }
}
