// A stand-in for the real server, for tests and trying the client out: it speaks the client's
// protocol (DIME messages whose first record is the request or reply XML) on a loopback port and
// answers system.logon, system.logoff, server.ping and the two password services from the users
// it is given and the sessions it holds.
package server;

import app.LengthStream;
import arc.message.DimeRecord;
import arc.message.DimeWriter;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class StandInServer
{
   private static final String AUTH = "arc.mf.authentication.Authentication$";

   private final Map users = new HashMap();
   private final Map sessions = new HashMap();
   private final List calls = new ArrayList();
   private final List sockets = new ArrayList();
   private final SecureRandom random = new SecureRandom();
   private int sessionTimeout = 600;
   private ServerSocket listener;

   /** A user's password and whether it has expired. */
   private static class User
   {
      String password;
      boolean expired;
   }

   /** A session: its user, as domain:user, and when it was last used. */
   private static class Session
   {
      String user;
      long lastUsed;
   }

   /** An error reply: the server's exception class and message. */
   private static class Fault extends Exception
   {
      final String errorClass;

      Fault(String errorClass, String message)
      {
         super(message);
         this.errorClass = errorClass;
      }
   }

   public static void main(String[] args) throws Exception
   {
      StandInServer server = new StandInServer();
      int port = 0;
      for (int i = 0; i < args.length; i++)
      {
         if (args[i].equals("--port"))
         {
            port = Integer.parseInt(args[++i]);
         }
         else if (args[i].equals("--timeout"))
         {
            server.setSessionTimeout(Integer.parseInt(args[++i]));
         }
         else if (args[i].equals("--user"))
         {
            String[] u = args[++i].split(":", 4);
            server.addUser(u[0], u[1], u[2], u.length > 3 && u[3].equals("expired"));
         }
         else
         {
            System.err.println("Usage: StandInServer [--port N] [--timeout SECONDS] [--user DOMAIN:USER:PASSWORD[:expired]]...");
            System.exit(2);
         }
      }
      System.out.println("Stand-in server listening on 127.0.0.1:" + server.start(port));
      Thread.currentThread().join();
   }

   public synchronized void addUser(String domain, String user, String password, boolean expired)
   {
      User u = new User();
      u.password = password;
      u.expired = expired;
      this.users.put(domain + ":" + user, u);
   }

   public synchronized void setSessionTimeout(int seconds)
   {
      this.sessionTimeout = seconds;
   }

   /** Binds a free loopback port and serves it; returns the port. */
   public int start() throws IOException
   {
      return this.start(0);
   }

   private int start(int port) throws IOException
   {
      this.listener = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
      Thread t = new Thread(this::accept, "stand-in server");
      t.setDaemon(true);
      t.start();
      return this.getPort();
   }

   public int getPort()
   {
      return this.listener.getLocalPort();
   }

   /** Closes the port and every open connection. */
   public void stop() throws IOException
   {
      this.listener.close();
      synchronized (this.sockets)
      {
         for (Object s : this.sockets)
         {
            ((Socket) s).close();
         }
      }
   }

   /** The names of the services called so far, in order. */
   public synchronized List calls()
   {
      return new ArrayList(this.calls);
   }

   private void accept()
   {
      try
      {
         while (true)
         {
            Socket s = this.listener.accept();
            synchronized (this.sockets)
            {
               this.sockets.add(s);
            }
            Thread t = new Thread(() -> this.serve(s), "stand-in connection");
            t.setDaemon(true);
            t.start();
         }
      }
      catch (IOException closed)
      {
      }
   }

   /** Answers the requests of one connection until the client closes it. */
   private void serve(Socket s)
   {
      try (s)
      {
         DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
         OutputStream out = new BufferedOutputStream(s.getOutputStream());
         while (true)
         {
            DimeRecord record;
            try
            {
               record = new DimeRecord(in);
            }
            catch (EOFException end)
            {
               return;
            }
            ByteArrayOutputStream xml = new ByteArrayOutputStream();
            copy(record, xml);
            List inputs = new ArrayList();
            while (!record.messageEnd)
            {
               record = new DimeRecord(in);
               inputs.add(copy(record, null));
            }
            Element service = child(parse(xml.toByteArray()), "service");
            long[] sizeToSend = {0L};
            String reply;
            try
            {
               reply = "<reply type=\"result\"><result>" + this.call(service, inputs, sizeToSend) + "</result>"
                  + (sizeToSend[0] > 0 ? "<attachment type=\"application/octet-stream\"><size>" + sizeToSend[0] + "</size></attachment>" : "") + "</reply>";
            }
            catch (Fault f)
            {
               reply = "<reply type=\"error\"><error>" + f.errorClass + "</error><message>" + escape(f.getMessage()) + "</message></reply>";
            }
            byte[] body = ("<response>" + reply + "</response>").getBytes(StandardCharsets.UTF_8);
            DimeWriter writer = new DimeWriter(out);
            writer.write("text/xml", new ByteArrayInputStream(body), body.length, sizeToSend[0] == 0);
            if (sizeToSend[0] > 0)
            {
               writer.write("application/octet-stream", new LengthStream(sizeToSend[0]), sizeToSend[0], true);
            }
            out.flush();
         }
      }
      catch (Exception e)
      {
         // A connection that breaks or sends something unreadable is dropped.
      }
      finally
      {
         synchronized (this.sockets)
         {
            this.sockets.remove(s);
         }
      }
   }

   /** Runs one service and returns the content of its result. */
   private synchronized String call(Element service, List inputs, long[] sizeToSend) throws Fault
   {
      String name = service.getAttribute("name");
      this.calls.add(name);
      Element args = child(service, "args");
      if (name.equals("system.logon"))
      {
         return this.logon(args);
      }
      if (name.equals("authentication.domain.password.check"))
      {
         String password = text(args, "password");
         String old = text(args, "old-password");
         this.authenticate(text(args, "domain"), text(args, "user"), old);
         List reasons = reasons(password, old);
         int score = score(password);
         StringBuilder r = new StringBuilder("<valid>" + reasons.isEmpty() + "</valid>");
         for (Object reason : reasons)
         {
            r.append("<reason>").append(reason).append("</reason>");
         }
         return r.append("<strength score=\"").append(score).append("\">").append(score < 40 ? "Weak" : score < 70 ? "Medium" : "Strong").append("</strength>").toString();
      }
      if (name.equals("authentication.user.password.expired.set"))
      {
         User u = this.authenticate(text(args, "domain"), text(args, "user"), text(args, "old-password"));
         if (!u.expired)
         {
            throw new Fault("arc.exception.ExNotAuthorized", "The password has not expired");
         }
         List reasons = reasons(text(args, "password"), u.password);
         if (!reasons.isEmpty())
         {
            throw new Fault(AUTH + "ExInvalidPassword", (String) reasons.get(0));
         }
         u.password = text(args, "password");
         u.expired = false;
         return "";
      }
      Session session = (Session) this.sessions.get(service.getAttribute("session"));
      long now = System.currentTimeMillis();
      if (session == null || now - session.lastUsed > this.sessionTimeout * 1000L)
      {
         this.sessions.remove(service.getAttribute("session"));
         throw new Fault("arc.mf.server.Session$ExSessionInvalid", "Session is invalid or has expired");
      }
      session.lastUsed = now;
      if (name.equals("system.logoff"))
      {
         this.sessions.remove(service.getAttribute("session"));
         return "";
      }
      if (name.equals("server.ping"))
      {
         String size = text(args, "size-to-send");
         sizeToSend[0] = size == null ? 0L : Long.parseLong(size);
         long in = 0L;
         for (Object n : inputs)
         {
            in += (Long) n;
         }
         return "<size-received>" + in + "</size-received>";
      }
      throw new Fault("arc.mf.server.Service$ExNoSuchService", "No such service: " + name);
   }

   /** Logs on with domain, user and password, or with a token that is the id of a live session. */
   private String logon(Element args) throws Fault
   {
      String user;
      String token = text(args, "token");
      if (token != null)
      {
         Session s = (Session) this.sessions.get(token);
         if (s == null || System.currentTimeMillis() - s.lastUsed > this.sessionTimeout * 1000L)
         {
            throw new Fault(AUTH + "ExFailure", "Invalid token");
         }
         user = s.user;
      }
      else
      {
         user = text(args, "domain") + ":" + text(args, "user");
         if (this.authenticate(text(args, "domain"), text(args, "user"), text(args, "password")).expired)
         {
            throw new Fault(AUTH + "ExPasswordExpired", "The password of " + user + " has expired");
         }
      }
      Session s = new Session();
      s.user = user;
      s.lastUsed = System.currentTimeMillis();
      String id = Long.toString(this.random.nextLong() & Long.MAX_VALUE);
      this.sessions.put(id, s);
      return "<session id=\"" + id + "\" timeout=\"" + this.sessionTimeout + "\">" + id + "</session><locale>" + Locale.getDefault().toLanguageTag() + "</locale>";
   }

   private User authenticate(String domain, String user, String password) throws Fault
   {
      User u = (User) this.users.get(domain + ":" + user);
      if (u == null || !u.password.equals(password))
      {
         throw new Fault(AUTH + "ExFailure", "Authentication failure for " + domain + ":" + user);
      }
      return u;
   }

   /** Why a password may not be used; none when it may. */
   private static List reasons(String password, String old)
   {
      List reasons = new ArrayList();
      if (password.length() < 8)
      {
         reasons.add("The password must have at least 8 characters");
      }
      if (classes(password) < 3)
      {
         reasons.add("The password must mix at least three of lower case, upper case, digits and symbols");
      }
      if (password.equals(old))
      {
         reasons.add("The password must differ from the old one");
      }
      return reasons;
   }

   /** 0 to 100: 5 for each character up to 12, and 10 for each kind of character used. */
   private static int score(String password)
   {
      return Math.min(password.length(), 12) * 5 + classes(password) * 10;
   }

   private static int classes(String password)
   {
      boolean[] kinds = new boolean[4];
      for (char c : password.toCharArray())
      {
         kinds[Character.isLowerCase(c) ? 0 : Character.isUpperCase(c) ? 1 : Character.isDigit(c) ? 2 : 3] = true;
      }
      int n = 0;
      for (boolean k : kinds)
      {
         n += k ? 1 : 0;
      }
      return n;
   }

   /** Reads a payload to its end into out, or discards it when out is null; returns its size. */
   private static long copy(DimeRecord record, ByteArrayOutputStream out)
   {
      byte[] buffer = new byte[8192];
      long size = 0L;
      for (int n; (n = record.read(buffer, 0, buffer.length)) != -1; size += n)
      {
         if (out != null)
         {
            out.write(buffer, 0, n);
         }
      }
      return size;
   }

   private static Element parse(byte[] xml) throws Exception
   {
      return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(xml)).getDocumentElement();
   }

   private static Element child(Element parent, String name)
   {
      for (Node n = parent == null ? null : parent.getFirstChild(); n != null; n = n.getNextSibling())
      {
         if (n instanceof Element && n.getNodeName().equals(name))
         {
            return (Element) n;
         }
      }
      return null;
   }

   private static String text(Element parent, String name)
   {
      Element e = child(parent, name);
      return e == null ? null : e.getTextContent();
   }

   private static String escape(String s)
   {
      return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
   }
}
