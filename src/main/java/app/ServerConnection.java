/*
 * Sends service requests to a server as an XML envelope plus attachment packets and turns the XML
 * reply into a result node, with logon, keepalive, retry and output routing built in. Calls pass
 * from the invoke overloads into invokeWithReply. That method may first run invokeWithCache, then
 * sends a keepalive ping when due, and calls sendRequest, which builds the envelope and retries
 * through the abstract sendPacket and receivePacket. handleReply then checks the reply, and
 * invokeWithReply matches the attachment count against the OutputSpec before routing packets to
 * it. A session id from logon, or a token provider, must be present before most services run.
 * logon also fills the timeouts and the static locale shared by all connections.
 */
package app;

import arc.exception.AbortedException;
import arc.identity.LoginIdentity;
import arc.message.DimeRecord$ExInvalidDIMEFormat;
import arc.mf.client.ServerClient;
import arc.xml.XmlDoc;
import arc.xml.XmlParser;
import arc.xml.xpath.ExSyntaxError;
import arc.xml.xpath.XPath;
import lombok.SneakyThrows;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

/**
 * Subclasses supply the transport through sendPacket, receivePacket and the socket buffer methods,
 * and may override getAuthSuffix, onConnected, onDisconnect and supportsOverlay to change logon
 * and disconnect behaviour.
 */
public abstract class ServerConnection implements ServiceInvoker {

    /**
     * Milliseconds, or -1 while unknown. It is set by logon from the server reply or copied by
     * duplicate, and together with networkWaitTimeout it decides whether and how often a keepalive
     * ping is sent.
     */
    private int sessionTimeout;
    private int networkWaitTimeout;
    /**
     * Clock.now() of the last stamped call, or -1 before any call. With -1 the first call only
     * stamps and never pings.
     */
    private long lastCallTime;
    /**
     * Null until the first addListener call, which creates it as a Vector.
     */
    private List listeners;
    /**
     * Reused by sendRequest for each request and reset there. disconnect and finalize drop it, so
     * the next request builds a fresh writer.
     */
    private XmlWriter requestWriter;

    /**
     * Factory for new connections, and the source of maximum attempts, accepted output protocols,
     * input checksums and remote resource fetching.
     */
    ServerClient client;
    /**
     * Null means no logon has happened. When set, it is sent as the session attribute of every
     * request, and logon writes it under lock.
     */
    private String sessionId;
    /**
     * Separate monitor used by logon and the unsynchronized duplicate, so the session id and auth
     * details are written and read as a pair.
     */
    private Object lock;

    private static final Locale US_LOCALE = Locale.US;

    /* Locale returned by the server at logon. */
    private static Locale locale;

    /**
     * The parser given to logon. duplicate hands a copy of it to the new connection.
     */
    public XmlParser authDetails;

    /* The client must specify explicitly when multi-part MIME is possible. */
    private boolean multipart;

    /**
     * Receives progress during sendPacket and while an attachment is streamed in drainStream.
     * duplicate copies it to the new connection.
     */
    public TransferListener transferListener;
    /**
     * Set while tryReconnect runs its probe, so a second receive timeout on this same instance
     * does not start another probe.
     */
    private boolean reconnecting;

    /**
     * Timeout passed to receivePacket().
     */
    private int receiveTimeout;

    /**
     * Timeout used when draining a transfer.
     */
    private long transferTimeout;

    /**
     * Streams with more than this much data left are not drained; the
     * connection is dropped instead.
     */
    private long maxDrainSize;

    /**
     * When set, every request carries its token type, token and app, and invoke accepts calls
     * without a session id. duplicate shares this object instead of logging on.
     */
    public SessionToken tokenProvider;

    /**
     * With both timeouts at -1, no keepalive ping is sent until logon or duplicate fills them. The
     * receive, transfer and drain limits are taken from the ServerClient defaults at construction,
     * so later changes to those defaults do not reach this instance.
     */
    public ServerConnection(ServerClient client) {

        this.sessionTimeout = -1;
        this.networkWaitTimeout = -1;
        this.lastCallTime = -1L;
        this.listeners = null;
        this.lock = new Object();
        this.reconnecting = false;
        // Uses the system-wide default receive timeout.
        this.receiveTimeout = ServerClient.defaultReceiveTimeout();
        this.transferTimeout = ServerClient.defaultTransferTimeout();
        this.maxDrainSize = ServerClient.defaultMaxDrainSize();
        this.client = client;
        this.sessionId = null;
        this.transferListener = null;
    }

    /**
     * Same as disconnect(true), which passes shouldLogOff through to the subclass hook.
     */
    public final void disconnect() {

        this.disconnect(true);
    }

    /**
     * Swallows any Throwable from disconnect, for cleanup paths where a second error would hide
     * the first.
     */
    public final void disconnectQuietly() {

        try {
            this.disconnect(true);
        } catch (Throwable t) {
        }
    }

    /**
     * The request writer is dropped first, then onDisconnect runs with wasDestroyed false. The
     * base hook is empty, so closing the transport or logging off is left to the subclass.
     */
    public final void disconnect(boolean shouldLogOff) {

        this.clearRequestWriter();
        this.onDisconnect(shouldLogOff, false);
    }

    /**
     * Synchronized on this so the lazy Vector creation cannot race. Adding the same listener twice
     * stores it twice.
     */
    public final synchronized void addListener(ConnectionListener listener) {

        if (this.listeners == null) {
            this.listeners = new Vector();
        }
        this.listeners.add(listener);
    }

    /**
     * A connection that only has a token provider reports false here, even though invoke accepts
     * its calls.
     */
    public final boolean hasSession() {

        return this.sessionId != null;
    }

    // Creates a writer that uses the locale returned by the server.
    public static XmlWriter newXmlWriter() {

        // locale is static, so the most recent logon by any connection decides it. Before any
        // logon it is null.
        XmlWriter xmlWriter = new XmlWriter();
        xmlWriter.locale = ServerConnection.locale;
        return xmlWriter;
    }

    /* The client must specify explicitly when multi-part MIME is possible. */
    public final synchronized void setMultipart(boolean multipart) {

        // Read back through isMultipart under the same monitor. When true, the XML packet of each
        // request is built with flag 2 instead of 1.
        this.multipart = multipart;
    }

    private synchronized boolean isMultipart() {

        return this.multipart;
    }

    /**
     * Goes through the credentials path of logon, which contacts the server unless a session id is
     * supplied, and session caching may add a cached sid to that request.
     */
    public final String logonWithCredentials(String authenticationDomain, String user, String password) {

        return this.logonWithParser(null, authenticationDomain, user, password);

    }

    /**
     * Wraps the domain, user and password in an XmlParser and calls logon with no session id.
     */
    private String logonWithParser(String protocol, String authenticationDomain, String user, String password) {

        return this.logon(null, new XmlParser(null, authenticationDomain, user, password));
    }

    /**
     * Builds auth details from the session key alone and calls logon with no session id, so the
     * server is contacted.
     */
    public final String logonWithSessionKey(String sessionKey, String authenticationDomain, String user) {

        return this.logon(null, new XmlParser(null, sessionKey));
    }

    /**
     * Adopts an existing session without contacting the server. The auth details become null, and
     * the timeouts stay as they were, -1 on a fresh connection, so no keepalive runs there.
     */
    public final synchronized void logonWithSession(String sessionId) {

        this.logon(sessionId, null);
    }

    /**
     * Creates a new connection to the server that shares this connection's
     * session or token.
     *
     * @return the new {@code ServerConnection}
     */
    @SneakyThrows
    public final ServerConnection duplicate(boolean includePlugins) {

        ServerConnection newConnection;

        // Without a token provider, the copy has to be given this connection's session.
        if (this.tokenProvider == null) {
            String sessionId;
            XmlParser tempAuthDetails;

            // The id and the copy of the auth details are taken under lock together, so a logon
            // running at the same moment cannot produce a mismatched pair.
            synchronized (this.lock) {
                if (this.sessionId == null) {
                    throw new ServerClient.ExNotConnected();
                }
                sessionId = this.sessionId;
                tempAuthDetails = this.authDetails == null ? null : new XmlParser(this.authDetails);
            }
            newConnection = this.client.newConnection();
            try {
                // A non-null session id makes logon skip the server call, so only onConnected can
                // fail here.
                newConnection.logon(sessionId, tempAuthDetails);
            } catch (Throwable t) {
                // A failed copy is disconnected before the error is rethrown, so it is not left
                // open.
                newConnection.disconnect(true);
                throw t;
            }

            newConnection.transferListener = this.transferListener;
            // The timeouts are copied so the keepalive works on the new connection without
            // a logon reply.
            newConnection.sessionTimeout = this.sessionTimeout;
            newConnection.networkWaitTimeout = this.networkWaitTimeout;
        } else {
            // A token connection needs no logon. Its timeouts stay -1, so it never sends keepalive
            // pings of its own.
            newConnection = this.client.newConnection();

            newConnection.tokenProvider = this.tokenProvider;
            newConnection.transferListener = this.transferListener;
        }

        return newConnection;
    }

    /**
     * Each short overload fills the missing arguments with null and ends in the six-argument
     * invoke taking a single ServiceInput.
     */
    public final ParseNode invoke(String serviceName) {

        return this.invoke(serviceName, null, null, null);
    }

    public final ParseNode invoke(String serviceName, String select) {

        return this.invoke(serviceName, select, null, null);
    }

    public final ParseNode invoke(ExecutionTarget eTarget, String serviceName, String select) {

        return this.invoke(eTarget, serviceName, select, null, null);
    }

    public final ParseNode invoke(String serviceName, String select, ServiceInput input) {

        return this.invoke(serviceName, select, input, null);
    }

    public final ParseNode invoke(String serviceName, String select, ServiceInput input, OutputSpec output) {

        return this.invoke(null, serviceName, select, input, output);
    }

    public final ParseNode invoke(ExecutionTarget eTarget, String serviceName, String select, ServiceInput input, OutputSpec output) {

        return this.invoke(eTarget, serviceName, select, input, output, null);
    }

    @Override
    public final ParseNode invoke(ExecutionTarget eTarget, String serviceName, String select, ServiceInput input, OutputSpec output, CallOptions options) {

        List inputs;
        // A null input stays a null list, which makes invokeWithCache return null at once and skip
        // the checksum lookup.
        if (input == null) {
            inputs = null;
        } else {
            inputs = new ArrayList(1);
            inputs.add(input);
        }

        return this.invoke(eTarget, serviceName, select, inputs, output, options);
    }

    /**
     * Attachment replies of type service-response are merged into existingResult instead of the
     * call's own result node. The returned value is still the call's own result node.
     */
    public final synchronized ParseNode invoke(ExecutionTarget eTarget, String serviceName, String select, List inputs, OutputSpec output, ParseNode existingResult, CallOptions options, CallListener listener) throws ServerClient.ExNotConnected, XmlDoc.ExInvalidPathSyntax {

        // Without a session or token, only services listed as sessionless may run. ExNotConnected
        // is thrown before anything is sent.
        if (this.sessionId == null && this.tokenProvider == null && !ServerClient.sessionlessServices().contains(serviceName)) {
            throw new ServerClient.ExNotConnected();
        }
        // A non-null value means the call already ran through service.execute with checksum
        // tickets, and its response is returned as is.
        ParseNode cachedResult = this.invokeWithCache(eTarget, serviceName, select, inputs, output, options, listener);
        if (cachedResult != null) {
            return cachedResult;
        }

        return invokeWithReply(eTarget, serviceName, select, inputs, null, output, existingResult, options, listener);
    }

    @SneakyThrows
    public final synchronized ParseNode invoke(ExecutionTarget eTarget, String serviceName, String select, List inputs, OutputSpec output, CallOptions options, CallListener listener) {

        // Same checks as the previous overload, with no existingResult, so attachment XML is
        // merged into the call's own result.
        if (this.sessionId == null && this.tokenProvider == null && !ServerClient.sessionlessServices().contains(serviceName)) {
            throw new ServerClient.ExNotConnected();
        }
        ParseNode cachedResult = this.invokeWithCache(eTarget, serviceName, select, inputs, output, options, listener);
        if (cachedResult != null) {
            return cachedResult;
        }

        return invokeWithReply(eTarget, serviceName, select, inputs, null, output, null, options, listener);
    }

    @Override
    public final synchronized ParseNode invoke(ExecutionTarget eTarget, String serviceName, String select, List inputs, OutputSpec output, CallOptions options) {

        return this.invoke(eTarget, serviceName, select, inputs, output, options, null);
    }

    /**
     * Used by invokeWithCache. It skips both the session check and the cache step, so the
     * service.execute call it makes cannot enter caching again.
     */
    private synchronized ParseNode invoke(ExecutionTarget eTarget, String serviceName, String select, List inputs, OverlayProtocol overlayProtocol, OutputSpec output, CallOptions options) {

        return invokeWithReply(eTarget, serviceName, select, inputs, null, output, null, options, null);
    }

    @SneakyThrows
    private synchronized ParseNode invokeWithReply(ExecutionTarget eTarget, String serviceName, String select, List inputs, OverlayProtocol overlayProtocol, OutputSpec output, ParseNode existingResult, CallOptions options, CallListener listener) {

        // Taken from the pool for the args document and handed back in the outer finally, whatever
        // the outcome.
        XmlWriter dedicatedXmlWriter = XmlWriterPool.acquire();
        try {

            try {
                boolean stamped = false;
                // Logon and ping skip the keepalive check. Logon runs before any timeouts are
                // known, and the keepalive ping re-enters this method, so letting ping through
                // would recurse.
                if (!StringUtil.same(serviceName, "system.logon") && !StringUtil.same(serviceName, "server.ping")) {
                    // Picks the smaller of the two known timeouts, with -1 standing for unknown.
                    // For example, 600000 and 30000 give 30000, and -1 with 30000 gives 30000.
                    int min;
                    if (this.sessionTimeout == -1) {
                        min = this.networkWaitTimeout;
                    } else if (this.networkWaitTimeout == -1) {
                        min = this.sessionTimeout;
                    } else {
                        min = Math.min(this.sessionTimeout, this.networkWaitTimeout);
                    }

                    if (min != -1) {
                        // Keep the session alive with a ping when the connection has been idle.
                        int keepaliveInterval = (int) (0.9D * min);
                        // The interval is capped at 60 seconds. A minimum of 600000 gives 540000,
                        // which is cut to 60000.
                        if (keepaliveInterval > 60000) {
                            keepaliveInterval = 60000;
                        }

                        long t = Clock.now();
                        // With an interval of 27000, a call 20000 ms after the last one only
                        // stamps the time, while a call 30000 ms after it pings first.
                        if (this.lastCallTime == -1L || t - this.lastCallTime < keepaliveInterval) {
                            this.lastCallTime = t;
                        } else {
                            this.lastCallTime = t;
                            // The ping re-enters this method under the same monitor. An exception
                            // from it propagates, and the requested service is then never sent.
                            this.invoke("server.ping", null, null, null);
                        }
                    }

                    // stamped is true for every service except logon and ping, whose lastCallTime
                    // was stamped above. Logon and ping only stamp it after their reply
                    // has been handled.
                    stamped = true;
                }

                // The caller's select XML is wrapped in an args element. That document, not select
                // itself, is what sendRequest embeds in the service element.
                dedicatedXmlWriter.push("args", null);
                dedicatedXmlWriter.addXml(select);
                dedicatedXmlWriter.pop();
                // With no OutputSpec, both bounds stay 0 and no output protocols are offered, so
                // the server is asked for no data out.
                int minAttachments = 0;
                int maxAttachments = 0;
                List acceptOutputProtocols = null;

                if (output != null) {
                    minAttachments = output.minOutputs();
                    maxAttachments = output.maxOutputs();
                    acceptOutputProtocols = this.client.outputProtocols();
                }

                if (ServerClient.isTracing()) {
                    if (inputs != null) {
                        inputs.size();
                    }
                    dedicatedXmlWriter.document();
                }

                // A null options object gives null callback, hook and overlay, and flags of 0.
                Callback callback = options == null ? null : options.callback();
                ExecutionHook execHook = options == null ? null : options.executionHook();
                int hookFlags = options == null ? 0 : options.hookFlags();
                OverlayProtocol tempOverlayToServer = options == null ? null : options.overlayProtocol();
                CallResult callResult = this.sendRequest(eTarget, serviceName, dedicatedXmlWriter.document(), inputs, overlayProtocol, minAttachments, maxAttachments, tempOverlayToServer, callback, execHook, hookFlags, acceptOutputProtocols);

                // A null result only comes from the overlay check in sendRequest, and it is
                // returned to the caller unchanged.
                if (callResult == null) {
                    return null;
                }
                try {
                    if (existingResult == null) {
                        existingResult = callResult.result;
                    }
                    PacketChannel tempChannel = callResult.channel;
                    Collection attachments = callResult.attachments;

                    // numberReceived counts every attachment, and unnamedReceived leaves out
                    // service-response descriptors. Three descriptors, one of them
                    // service-response, give 3 and 2.
                    int numberReceived;
                    int unnamedReceived;
                    // Without descriptors, both counts come from the channel's packet count.
                    if (attachments == null) {
                        numberReceived = tempChannel.packetCount();
                        unnamedReceived = tempChannel.packetCount();
                    } else {
                        numberReceived = attachments.size();
                        unnamedReceived = 0;
                        Iterator it = attachments.iterator();

                        while (it.hasNext()) {
                            ParseNode descriptor = (ParseNode) it.next();
                            String type = descriptor.value("@type");
                            if (!StringUtil.same(type, "service-response")) {
                                ++unnamedReceived;
                            }
                        }
                    }

                    if (unnamedReceived == Integer.MAX_VALUE) {
                        if (attachments == null) {
                            unnamedReceived = 0;
                        } else {
                            unnamedReceived = attachments.size();
                        }
                    }

                    // When the server sent data nobody asked for, the remaining packets are
                    // drained first so the channel stays in step, and then the mismatch is raised.
                    if (output == null) {
                        if (numberReceived > 0) {
                            this.drainPackets(tempChannel, this.transferTimeout);
                            throw new ServerClient.ExOutputMismatch(serviceName, unnamedReceived, 0);
                        }
                    } else {
                        // Only non-service-response attachments are checked against the bounds.
                        // With min 1, max 1 and 2 received, the packets are drained and
                        // ExOutputMismatch reports 1, 1 and 2.
                        if (unnamedReceived < minAttachments || unnamedReceived > maxAttachments) {
                            this.drainPackets(tempChannel, this.transferTimeout);
                            throw new ServerClient.ExOutputMismatch(serviceName, minAttachments, maxAttachments, unnamedReceived);
                        }

                        if (numberReceived > 0) {
                            // A PacketOutputSpec gets handles to read later, instead of having the
                            // data read now.
                            if (output instanceof PacketOutputSpec) {
                                PacketOutputSpec dest = (PacketOutputSpec) output;

                                // Without descriptors, each packet becomes a PendingReply with no
                                // description, no MIME type and size -1.
                                if (CollectionUtil.isEmpty(attachments)) {
                                    for (int i = 0; i < numberReceived; ++i) {
                                        dest.add(new PendingReply(tempChannel, null, -1L, null));
                                    }
                                } else {
                                    Iterator children = attachments.iterator();

                                    while (children.hasNext()) {
                                        ParseNode child = (ParseNode) children.next();
                                        String outputID = child.value("@id");
                                        String outputMimeType = child.value("@type");
                                        String outputDescription = child.value("type");
                                        // A descriptor without a size gives -1.
                                        long replySize = child.longValue("size", -1L);
                                        String protocol = child.value("@protocol");

                                        // With no protocol attribute, the data follows on this
                                        // channel.
                                        if (protocol == null) {
                                            dest.add(new PendingReply(tempChannel, outputDescription, replySize, outputMimeType));
                                        } else {
                                            // Only the cluster protocol is accepted. Any other
                                            // value fails the call with an IOException, and the
                                            // channel is aborted.
                                            if (!protocol.equals("cluster")) {
                                                throw new IOException("Unsupported packet protocol: " + protocol);
                                            }

                                            // The cluster descriptor gives the node to fetch from
                                            // and how to reach it. The offset into the resource
                                            // defaults to 0.
                                            ParseNode dsc = child.element("resource", false);
                                            ParseNode node = dsc.element("node", false);
                                            boolean http = node.booleanValue("http");
                                            String host = node.value("host");
                                            int port = node.intValue("port");
                                            boolean encrypt = node.booleanValue("encrypt");
                                            String token = node.value("token");
                                            long ticket = node.longValue("ticket");
                                            long resourceOffset = dsc.longValue("offset", 0L);
                                            ClusterNodeInfo clusterNodeInfo = new ClusterNodeInfo(http, encrypt, host, port, token, ticket);
                                            dest.add(new ClusterReply(1, outputDescription, clusterNodeInfo, resourceOffset, replySize));
                                        }
                                    }
                                }
                            } else {
                                // Other OutputSpec kinds consume the data now. existingResult is
                                // passed both as the merge target and as context for remote
                                // fetches.
                                this.readReply(tempChannel, numberReceived, attachments, existingResult, output, existingResult, listener);
                            }
                        }
                    }
                    // Logon and ping are stamped only here, after their reply and any output were
                    // handled without error.
                    if (!stamped) {
                        this.lastCallTime = Clock.now();
                    }
                } catch (Throwable t) {
                    // Any failure after the reply arrived aborts the channel, so unread packets
                    // are not left for the next call. Errors from abort are dropped so the
                    // original one is rethrown.
                    try {
                        callResult.channel.abort();
                    } catch (Throwable ignored) {
                    }
                    throw t;
                }
                return callResult.result;
            } catch (ServerClient.ExServer serverError) {
                // errorClass is compared without regard to case, and known server classes are
                // turned into typed client exceptions. Anything not matched is rethrown as the
                // original ExServer.
                if (serverError.errorClass.equalsIgnoreCase("arc.mf.server.Session$ExSessionInvalid")) {
                    throw new ServerClient.ExSessionInvalid();
                }

                if (serverError.errorClass.equalsIgnoreCase("arc.mf.authentication.Authentication$ExFailure")) {
                    throw new ServerClient.ExAuthenticationFailure();
                }

                if (serverError.errorClass.equalsIgnoreCase("arc.mf.authentication.Authentication$ExPasswordExpired")) {
                    throw new ServerClient.ExAuthenticationPasswordExpired();
                }

                if (serverError.errorClass.equalsIgnoreCase("arc.mf.authentication.Authentication$ExFailureLocked")) {
                    throw new ServerClient.ExAuthenticationFailureLocked();
                }

                if (serverError.errorClass.equalsIgnoreCase("arc.mf.authentication.Authentication$ExFailureAttemptsRemain")) {
                    // Takes the digits in the brackets before the last character of the message. A
                    // message ending in remaining [3]. gives 3 and
                    // ExAuthenticationFailureAttemptsRemain(3), and no match leaves -1, which
                    // gives a plain ExAuthenticationFailure.
                    Pattern numPattern = Pattern.compile("^.*remaining \\[(\\d{1,})\\].$");
                    Matcher m = numPattern.matcher(serverError.getMessage());
                    int remaining = -1;
                    if (m.find()) {
                        remaining = Integer.parseInt(m.group(1));
                    }

                    if (remaining >= 0) {
                        throw new ServerClient.ExAuthenticationFailureAttemptsRemain(remaining);
                    } else {
                        throw new ServerClient.ExAuthenticationFailure();
                    }
                } else if (serverError.isInstanceOf("arc.mf.authentication.Authentication$ExZeroFailureAttemptsRemain")) {
                    throw new ServerClient.ExAuthenticationFailureZeroAttemptsRemain();
                } else if (serverError.isInstanceOf("arc.exception.ExNotAuthorized")) {
                    throw new ServerClient.ExNotAuthorized(serverError.detail);
                } else if (serverError.isInstanceOf("arc.mf.server.Actor$ExNotAuthorized")) {
                    throw new ServerClient.ExNotAuthorized(serverError.detail);
                } else if (serverError.errorClass.equalsIgnoreCase("arc.mf.licence.Licence$ExNoLicence")) {
                    throw new ServerClient.ExNoLicence(serverError.getMessage());
                } else if (serverError.errorClass.equalsIgnoreCase("arc.utils.Task$ExAborted")) {
                    throw new ServerClient.ExAborted(serverError.getMessage());
                } else if (serverError.errorClass.equalsIgnoreCase("arc.mf.authentication.Authentication$ExLoginIdentityFailure")) {
                    throw new ServerClient.ExLoginIdentityFailure();
                } else {
                    throw serverError;
                }
            }
        } finally {
            // The writer goes back to the pool on every path, including the server-error
            // translations above.
            XmlWriterPool.release(dedicatedXmlWriter);
        }
    }

    /**
     * Returns null so the caller sends the call normally when there are no inputs or the client
     * gives back no checksums. Otherwise it wraps the real service and select in a service element
     * and adds one input-ticket per input. Inputs whose ticket is 0 are uploaded, and the rest are
     * only referenced by ticket.
     */
    private ParseNode invokeWithCache(ExecutionTarget eTarget, String serviceName, String select, List inputsOriginal, OutputSpec output, CallOptions options, CallListener listener) throws XmlDoc.ExInvalidPathSyntax {

        if (ListUtil.isEmpty(inputsOriginal)) {
            return null;
        }

        List checksums = this.client.inputChecksums(this, inputsOriginal, listener);

        if (ListUtil.isEmpty(checksums)) {
            return null;
        }

        XmlWriter dedicatedXmlWriter = XmlWriterPool.acquire();
        try {
            dedicatedXmlWriter.push("service", new String[]{"name", serviceName});
            if (select != null) {
                dedicatedXmlWriter.addXml(select);
            }

            dedicatedXmlWriter.pop();
            List uncachedInputs = null;
            // i keeps the checksum list and the input list in step, so the client has to return
            // checksums in input order. Inputs a and b with tickets 5 and 0 upload only b, and
            // write tickets 5 and 0.
            int i = 0;

            for (Iterator it = checksums.iterator(); it.hasNext();) {
                InputChecksum checksum = (InputChecksum) it.next();
                if (checksum.ticket == 0L) {
                    if (uncachedInputs == null) {
                        uncachedInputs = new ArrayList(inputsOriginal.size());
                    }

                    uncachedInputs.add(inputsOriginal.get(i));
                }

                // A null checksum gives a null csum attribute. The ticket is written as the
                // element value, including 0 for uploaded inputs.
                dedicatedXmlWriter.add("input-ticket", new String[]{"csum", checksum.checksum == null ? null : checksum.checksum.toString()}, checksum.ticket);
                ++i;
            }

            // The inner reply/response of the service.execute result is what the caller receives
            // as the result of the original service.
            ParseNode result = this.invoke(eTarget, "service.execute", dedicatedXmlWriter.document(), uncachedInputs, null, output, options);
            return result.element("reply/response", false);
        } finally {
            XmlWriterPool.release(dedicatedXmlWriter);
        }
    }

    public final ParseNode ping(long sizeOfData) throws IOException {

        ServiceInput data = null;
        // A positive size attaches a LengthStream of that many bytes as input data, to exercise
        // the upload path. Zero or a negative size sends a bare ping.
        if (sizeOfData > 0L) {
            data = new ServiceInput("data", new LengthStream(sizeOfData), null);
        }

        return this.invoke("server.ping", null, data, null);
    }

    public final ParseNode pingWithReadTime(long sizeOfSend) {

        StreamTimer timer = new StreamTimer();
        OutputSpec output = null;
        // A positive size asks the server to send that many bytes back, and TimedStreamSource
        // records in the timer how long reading them takes.
        if (sizeOfSend > 0L) {
            output = new TimedStreamSource(this, timer);
        }

        // A plain writer is used here rather than the pool, so the size value is written without
        // the server locale.
        XmlWriter xmlWriter = new XmlWriter();

        xmlWriter.add("size-to-send", sizeOfSend);
        String args = xmlWriter.document();
        ParseNode result = this.invoke("server.ping", args, null, output);
        // The stream-read-time child is added only when the timer recorded a read, so a size of 0
        // returns the plain ping reply.
        if (timer.measured()) {
            result.add(new ParseNode("stream-read-time", timer.elapsed));
        }

        return result;
    }

    public abstract int getSocketSendBuffer();

    public abstract int setSocketSendBuffer(int n) throws SocketException;

    public abstract int getSocketReceiveBuffer();

    public abstract int setSocketReceiveBuffer(int n) throws SocketException;

    /**
     * A non-null suffix is appended to the session cache key in logon, so cached sessions are kept
     * apart. The base returns null, which gives a key of domain:user.
     */
    protected String getAuthSuffix() {

        return null;
    }

    /**
     * Runs at the end of both logon paths. An exception here propagates out of logon, and in
     * duplicate it causes the copy to be disconnected.
     */
    protected void onConnected(ServerConnection handle, boolean fromSession) throws XmlDoc.ExInvalidPathSyntax, ExSyntaxError, XPath.ExInvalid {
    }

    public void onDuplicated(ServerConnection handle) throws XmlDoc.ExInvalidPathSyntax, ExSyntaxError, XPath.ExInvalid {
    }

    /**
     * Throwing ExRetry makes sendRequest reset the inputs and try again. Other errors are held
     * back and raised only if no reply can be received either.
     */
    protected abstract void sendPacket(RequestMessage request, TransferListener transferListener) throws DimeRecord$ExInvalidDIMEFormat, ServerClient.ExRetry, IOException;

    /**
     * ExReceiveTimeout starts the reconnect probe. ExRetry leads to another attempt, unless a send
     * error was held back, in which case that error is raised.
     */
    protected abstract PacketChannel receivePacket(int timeout) throws ServerClient.ExReceiveTimeout, ServerClient.ExRetry, SocketException;

    @SneakyThrows
    protected boolean supportsOverlay(OverlayProtocol overlayProtocol) {

        throw new Exception("Connection does not handle overlaid network protocols");
    }

    protected boolean canRetry() {

        return true;
    }

    /**
     * Called by disconnect with wasDestroyed false. The base does nothing.
     */
    protected void onDisconnect(boolean shouldLogOff, boolean wasDestroyed) {
    }

    @SneakyThrows
    public synchronized String logon(String sessionId, XmlParser tempAuthDetails) {
        boolean fromSession;
        String cacheKey = null;

        if (sessionId == null) {
            // At least one of a session id or auth details is required.
            if (tempAuthDetails == null) {
                throw new AssertionError("Cannot connect without any authentication details");
            }

            fromSession = false;
            // The key has the form domain:user, plus :suffix when getAuthSuffix gives one. Domain
            // d, user u and suffix x give d:u:x, and a cached id found there is sent as sid.
            if (ServerClient.isSessionCaching()) {
                cacheKey = tempAuthDetails.getDomain() + ":" + tempAuthDetails.getUser();
                String suffix = this.getAuthSuffix();
                if (suffix != null) {
                    cacheKey = cacheKey + ":" + suffix;
                }

                sessionId = ServerClient.cachedSession(cacheKey);
            }

            XmlWriter dedicatedXmlWriter = XmlWriterPool.acquire();
            try {
                // The logon extension writes its elements first, ahead of the app, host and
                // credential elements.
                if (ServerClient.logonExtension() != null) {
                    ServerClient.logonExtension().write(dedicatedXmlWriter);
                }

                if (tempAuthDetails.getApplication() != null) {
                    dedicatedXmlWriter.add("app", null, tempAuthDetails.getApplication());
                }

                dedicatedXmlWriter.add("host", null, this.client.host);
                // Credentials are chosen in order: a non-empty token first, then a login identity
                // with its domain, then domain, user and password.
                if (StringUtil.hasValue(tempAuthDetails.getToken())) {
                    dedicatedXmlWriter.add("token", new String[]{"type", tempAuthDetails.getTokenName()}, tempAuthDetails.getToken());
                } else if (tempAuthDetails.getIdentity() != null) {
                    LoginIdentity id = tempAuthDetails.getIdentity();
                    dedicatedXmlWriter.push("login-identity", null);
                    id.writeTo(dedicatedXmlWriter);
                    dedicatedXmlWriter.pop();
                    dedicatedXmlWriter.add("domain", null, tempAuthDetails.getDomain());
                } else {
                    dedicatedXmlWriter.add("domain", null, tempAuthDetails.getDomain());
                    dedicatedXmlWriter.add("user", null, tempAuthDetails.getUser());
                    dedicatedXmlWriter.add("password", null, tempAuthDetails.getSecret());
                }

                if (sessionId != null) {
                    dedicatedXmlWriter.add("sid", null, sessionId);
                }

                String serviceName = "system.logon";
                String select = dedicatedXmlWriter.document();
                // The session check in invoke still applies, so without a session id or token,
                // system.logon runs only if it is listed as sessionless. It also bypasses the
                // keepalive check.
                ParseNode replyXML = this.invoke(serviceName, select, null, null);

                // The fields are set under lock so duplicate reads a consistent id and auth
                // details.
                synchronized (this.lock) {
                    try {
                        this.sessionId = replyXML.value("session");
                        replyXML.longValue("session/@id");
                        // The server gives these timeouts in seconds and they are stored in
                        // milliseconds. The defaults are 600 s, giving 600000 ms, and 30 s, giving
                        // 30000 ms. They feed the keepalive interval.
                        this.sessionTimeout = replyXML.intValue("session/@timeout", 600) * 1000;
                        this.networkWaitTimeout = replyXML.intValue("session/network-wait-timeout", 30) * 1000;
                        this.authDetails = tempAuthDetails;
                        String locStr = replyXML.value("locale");
                        // A missing locale, or one that forLanguageTag rejects by throwing, falls
                        // back to Locale.US.
                        if (locStr == null) {
                            ServerConnection.locale = US_LOCALE;
                        } else {
                            try {
                                ServerConnection.locale = Locale.forLanguageTag(locStr);
                            } catch (Throwable t) {
                                ServerConnection.locale = US_LOCALE;
                            }
                        }

                    } catch (Throwable e) {
                        // Any failure while reading the reply fields is wrapped as a protocol
                        // error. Fields assigned before the failure keep their new values.
                        throw new Exception("Protocol error: The server is not sending the right type of reply XML: Error: " + e.getMessage());
                    }
                }

                // The session is cached only when session caching is on, and it is keyed by the id
                // the server returned.
                if (cacheKey != null) {
                    ServerClient.cacheSession(cacheKey, this.sessionId);
                }
            } finally {
                XmlWriterPool.release(dedicatedXmlWriter);
            }
        } else {
            // No server call is made, and the timeouts keep their current values.
            fromSession = true;
            synchronized (this.lock) {
                this.sessionId = sessionId;
                this.authDetails = tempAuthDetails;
            }
        }

        // Both paths end here, which lets subclasses run setup that needs a session.
        this.onConnected(this, fromSession);

        return this.sessionId;
    }

    private void clearRequestWriter() {

        if (this.requestWriter != null) {
            this.requestWriter = null;
        }
    }

    @Override
    public void finalize() {

        this.clearRequestWriter();
    }

    /**
     * The request XML is built once, then sent by a loop of up to client.maxAttempts attempts.
     * Each attempt rebuilds the packet list, because the input streams are reset between attempts.
     */
    @SneakyThrows
    private CallResult sendRequest(ExecutionTarget eTarget, String serviceName, String select, List inputs, OverlayProtocol overlayProtocol, int min, int max, OverlayProtocol overlayToServer, Callback callback, ExecutionHook hook, int hookFlags, List acceptOutputProtocols) throws ServerClient.ExServer {

        // sgen is sent only for local execution. seq is drawn for each call and tags both the
        // callback adapter and the tracker.
        int sgen = ServerClient.serviceGeneration();
        long seq = ServerClient.nextSequence();

        TransferHookAdapter adapter = null;
        if (callback != null) {
            adapter = new TransferHookAdapter(this, seq);
            callback.attach(adapter);
        }

        CallTracker tracker = null;
        if (hook != null) {
            tracker = new CallTracker(this, sgen, seq, hookFlags, hook);
        }

        int attempts = 0;
        int sent = 0;
        ServerClient.ExRetry lastError = null;

        try {
            // The writer is reused across calls. The only caller, invokeWithReply, is
            // synchronized, so one request uses it at a time.
            if (this.requestWriter == null) {
                this.requestWriter = new XmlWriter();
            }

            XmlWriter buf = this.requestWriter;
            buf.reset();

            if (XmlDoc.useXml11()) {
                buf.version = "1.1";
                buf.declaration("1.1", buf.encoding);
            }

            buf.push("request", null);
            if (acceptOutputProtocols != null) {
                for (Object protocol : acceptOutputProtocols) {
                    buf.add("output-protocol", null, (String) protocol);
                }
            }

            String tokenType = this.tokenProvider != null ? this.tokenProvider.tokenType() : null;
            String token = this.tokenProvider != null ? this.tokenProvider.token() : null;
            String app = this.tokenProvider != null ? this.tokenProvider.app() : null;

            // No target or mode 1 means local execution, which carries sgen. Without a target,
            // mode 2 means distributed-first and any other mode means distributed-all, while an
            // explicit target is sent as the target attribute.
            if (eTarget == null || eTarget.mode() == 1) {
                buf.push("service", new String[]{"name", serviceName, "session", this.sessionId, "token-type", tokenType, "token", token, "app", app, "sgen", String.valueOf(sgen), "seq", String.valueOf(seq), "data-out-min", String.valueOf(min), "data-out-max", String.valueOf(max)});
            } else if (eTarget.target() == null) {
                String emode = eTarget.mode() == 2 ? "distributed-first" : "distributed-all";
                buf.push("service", new String[]{"emode", emode, "name", serviceName, "session", this.sessionId, "token-type", tokenType, "token", token, "app", app, "seq", String.valueOf(seq), "data-out-min", String.valueOf(min), "data-out-max", String.valueOf(max)});
            } else {
                buf.push("service", new String[]{"target", eTarget.target(), "name", serviceName, "session", this.sessionId, "token-type", tokenType, "token", token, "app", app, "seq", String.valueOf(seq), "data-out-min", String.valueOf(min), "data-out-max", String.valueOf(max)});
            }

            buf.addXml(select, false);

            if (inputs != null) {
                for (int i = 0; i < inputs.size(); ++i) {
                    ServiceInput currInput = (ServiceInput) inputs.get(i);

                    // Plain inputs must still have an open stream. StreamInput instances are
                    // excluded from this check because they are read through StreamSourceAdapter
                    // when the message is built.
                    if (!(currInput instanceof StreamInput)) {
                        if (currInput.stream == null) {
                            throw new Exception("Input closed before send/resend to server - try again.");
                        }
                    }

                    // Descriptors are written in input order, the same order in which the
                    // attachment packets follow the XML packet.
                    buf.push("attachment", null);
                    buf.add("size", currInput.length());
                    if (currInput.checksum() != null) {
                        buf.add("csum", currInput.checksum());
                    }

                    if (currInput.source != null) {
                        buf.add("source", null, currInput.source);
                    }

                    if (currInput.store != null) {
                        buf.add("store", null, currInput.store);
                    }

                    buf.pop();
                }
            }

            buf.pop();

            String requestXML = buf.document();

            // Registered listeners are iterated but not notified.
            if (this.listeners != null) {
                for (Object listener : this.listeners) {
                }
            }

            CallResult callResult = null;
            try {
                // With maxAttempts at 0 or below the loop never runs, callResult stays null, and
                // handleReply reports a failure after 0 attempts with 0 sent.
                int attemptsLeft = this.client.maxAttempts;

                while (attemptsLeft > 0) {
                    ++attempts;

                    try {
                        RequestMessage message = new RequestMessage();
                        // The XML envelope is always the first packet, and readReply expects the
                        // same layout from the server.
                        message.add(new Packet(1, "text/xml", new StringStream(requestXML, (byte) 0), this.isMultipart() ? 2 : 1));
                        if (inputs != null) {
                            for (int i = 0; i < inputs.size(); ++i) {
                                ServiceInput input = (ServiceInput) inputs.get(i);
                                if (input instanceof StreamInput) {
                                    // StreamInput data is read through an adapter while the
                                    // message is sent. Other inputs pass their open stream
                                    // directly.
                                    message.add(new AttachmentPacket(1, input.type, input.length(), new StreamSourceAdapter((StreamInput) input)));
                                } else {
                                    message.add(new Packet(1, input.type, input.stream, 1));
                                }
                            }
                        }

                        ++message.sendCount;

                        // A failed send is reported only if no reply can be received either.
                        Throwable sendError = null;
                        try {
                            if (tracker != null) {
                                tracker.beforeSend();
                            }

                            Callback previousCallback = null;
                            if (callback != null) {
                                // The previous callback is put back in the finally block, so a
                                // nested call does not keep this call's hooks.
                                previousCallback = TransferHooks.set(callback);
                            }

                            try {
                                this.sendPacket(message, this.transferListener);
                                ++sent;
                            } finally {
                                if (callback != null) {
                                    TransferHooks.set(previousCallback);
                                }
                            }
                        } catch (ServerClient.ExRetry retry) {
                            // An ExRetry from sending goes straight to the retry handler below.
                            throw retry;
                        } catch (AbortedException aborted) {
                            // An abort disconnects the connection and is not retried.
                            this.disconnect(true);
                            throw aborted;
                        } catch (Throwable t) {
                            // Other send errors are kept while a reply is still awaited.
                            sendError = t;
                        }

                        if (overlayProtocol != null && !this.supportsOverlay(overlayProtocol)) {
                            return null;
                        }

                        try {
                            callResult = new CallResult();
                            boolean waiting = true;

                            while (waiting) {
                                try {
                                    callResult.channel = this.receivePacket(this.receiveTimeout);
                                    waiting = false;
                                } catch (ServerClient.ExReceiveTimeout timeout) {
                                    // After a receive timeout, a fresh connection probes the
                                    // server. If the probe fails the timeout becomes an ExIO; if
                                    // it succeeds, the server is alive and this connection keeps
                                    // waiting.
                                    if (!this.tryReconnect()) {
                                        throw new ServerClient.ExIO(timeout);
                                    }
                                }
                            }
                        } catch (ServerClient.ExRetry retry) {
                            // If the send worked, a receive ExRetry leads to another attempt. If
                            // the send failed, the held send error is raised instead, and since it
                            // is not an ExRetry, the loop ends.
                            if (sendError == null) {
                                throw retry;
                            }
                            throw sendError;
                        } catch (Throwable t) {
                            if (sendError == null) {
                                throw t;
                            }
                            throw sendError;
                        }

                        // A reply that arrived after a failed send still fails the call with the
                        // send error.
                        if (sendError != null) {
                            throw sendError;
                        }

                        // Ending the loop by zeroing the counter keeps the received callResult for
                        // handleReply.
                        attemptsLeft = 0;
                    } catch (ServerClient.ExRetry retry) {
                        // Each input is reset for the resend. If a stream's length no longer
                        // matches its declared size, it cannot be sent again, so the retry error
                        // is thrown.
                        if (inputs != null) {
                            for (int index = 0; index < inputs.size(); ++index) {
                                ServiceInput input = (ServiceInput) inputs.get(index);
                                input.reset();
                                if (input.stream != null && input.stream.length() != input.size) {
                                    throw retry;
                                }
                            }
                        }

                        // Kept so handleReply can attach the last retry cause to its failure
                        // message.
                        lastError = retry;
                        --attemptsLeft;
                        long retryDelay = 0L;
                        if (retryDelay > 0L) {
                            try {
                                Thread.sleep(retryDelay);
                            } catch (Throwable ignored) {
                            }
                        }
                    }
                }
            } finally {
                // Inputs are closed once all attempts have finished, whether the call succeeded or
                // failed.
                if (inputs != null) {
                    for (int index = 0; index < inputs.size(); ++index) {
                        ServiceInput input = (ServiceInput) inputs.get(index);
                        input.close();
                    }
                }
            }

            // callResult may exist with a null channel when the last attempt failed while
            // receiving. handleReply treats that the same as no reply.
            return this.handleReply(serviceName, callResult, attempts, sent, lastError);
        } finally {
            // The callback and the tracker are finished on every outcome, including exceptions
            // raised in handleReply.
            if (callback != null) {
                callback.finish();
            }

            if (tracker != null) {
                tracker.finish();
            }

        }
    }

    @SneakyThrows
    private ParseNode readReply(PacketChannel tempChannel) {

        XmlDoc xml = new XmlDoc();
        Packet p = tempChannel.nextPacket();
        if (p == null) {
            throw new ServerClient.ExIO("Request failed to return any data. The server may have a problem and/or the connection may have been closed unexpectedly.");
        }

        try {
            String ctype = p.type;
            InputStream in;
            if (ctype.equalsIgnoreCase("text/xml")) {
                in = p.stream();
            } else {
                if (!ctype.equalsIgnoreCase("application/x-gzip")) {
                    throw new Exception("Protocol error: expected XML reply packet to be first packet of type text/xml or application/x-gzip. Found " + ctype);
                }

                in = new GZIPInputStream(p.stream());
            }

            xml.parse(new InputStreamReader(in, "UTF-8"));
        } finally {
            p.drain(this.transferTimeout);
        }

        return xml.root;
    }

    @SneakyThrows
    private CallResult handleReply(String serviceName, CallResult firstCallResult, int attempts, int sent, Throwable lastError) throws ServerClient.ExServer {

        if (firstCallResult == null || firstCallResult.channel == null) {
            if (attempts != sent) {
                if (sent > 0) {
                    throw new ServerClient.ExIO("Failed to receive reply for service '" + serviceName + "' after " + attempts + " attempt(s) - successfully sent " + sent + " time(s). The server may have a problem and/or the connection may have been closed unexpectedly.", lastError);
                } else {
                    throw new ServerClient.ExIO("Failed to send message for service '" + serviceName + "' after " + attempts + " attempt(s)", lastError);
                }
            } else {
                throw new ServerClient.ExIO("Failed to receive reply for service '" + serviceName + "' after " + attempts + " attempt(s) - successfully sent " + sent + " time(s). The server and/or port may be incorrect, or the maximum number of network connections has been reached, or the server may have a problem - the connection may also have been closed unexpectedly.", lastError);
            }
        } else {
            try {
                ParseNode response = this.readReply(firstCallResult.channel);

                // Registered listeners are iterated but not notified.
                if (this.listeners != null) {
                    for (Object listener : this.listeners) {
                    }
                }

                // The root must be a response element holding a reply element.
                if (!response.name.equalsIgnoreCase("response")) {
                    throw new Exception("Protocol error: expected 'response' node in response, found " + response.qualifiedName);
                }

                ParseNode reply = response.element("reply", false);
                if (reply == null || !reply.name.equalsIgnoreCase("reply")) {
                    throw new Exception("Protocol error: expected 'reply' node in message response, found " + (reply == null ? null : reply.qualifiedName));
                }

                NodeAttribute typeAttribute = reply.attribute("type");
                String replyType = typeAttribute.value(null);
                // A reply of type error is turned into a chained ExServer, which invokeWithReply
                // may map to a typed exception.
                if (replyType.equals("error")) {
                    throw parseServerException(serviceName, reply);
                }

                // A result element is required, while the attachment list may be empty.
                firstCallResult.result = reply.element("result", false);
                firstCallResult.attachments = reply.elements("attachment");
                if (firstCallResult.result == null) {
                    throw new Exception("Protocol error: reply is missing result node");
                }

                return firstCallResult;
            } catch (Throwable e) {
                // Any failure aborts the channel before rethrowing, so the next call does not read
                // leftover packets.
                firstCallResult.channel.abort();
                throw e;
            }
        }
    }

    /**
     * Returns true when a fresh duplicate can ping the server, which tells the receive loop to
     * keep waiting. A failed ping returns false, while an exception from duplicate itself
     * propagates to the receive loop.
     */
    private boolean tryReconnect() {

        if (this.reconnecting) {
            return false;
        }
        try {
            this.reconnecting = true;
            ServerConnection c = this.duplicate(true);
            try {
                c.ping(0L);
            } catch (Throwable t) {
                return false;
            } finally {
                // The probe connection is disconnected whether the ping succeeded or failed.
                c.disconnect(true);
            }
            return true;
        } finally {
            this.reconnecting = false;
        }
    }

    /**
     * Builds the cause chain first by recursing into nested cause elements, then wraps it in an
     * ExServer made from this level's error, sclass values, message, state and stack.
     */
    private static ServerClient.ExServer parseServerException(String serviceName, ParseNode dsc) throws XmlDoc.ExInvalidPathSyntax, ExSyntaxError, XPath.ExInvalid {

        ServerClient.ExServer cause = null;
        ParseNode causeDesc = dsc.element("cause", false);
        if (causeDesc != null) {
            cause = parseServerException(serviceName, causeDesc);
        }

        ParseNode state = dsc.element("state", false);
        return new ServerClient.ExServer(serviceName, dsc.value("error"), dsc.values("sclass", false), dsc.value("message"), state, dsc.value("stack"), cause);
    }

    /**
     * Pairs each of the numberReplied packets with the next descriptor. A service-response
     * descriptor is parsed as XML and merged into result, a descriptor with a resource is fetched
     * by the client, and any other descriptor, or none, is streamed into the destination.
     */
    private void readReply(PacketChannel tempChannel, int numberReplied, Collection replies, ParseNode result, OutputSpec destination, ParseNode existingResult, CallListener listener) throws ServerClient.ExNotConnected, XmlDoc.ExInvalidPathSyntax, ExSyntaxError, XPath.ExInvalid {

        Iterator iterator;
        if (replies == null) {
            iterator = null;
        } else {
            iterator = replies.iterator();
        }

        int i;
        for (i = 0; i < numberReplied; ++i) {
            ParseNode child = null;
            ParseNode desc = null;
            ParseNode xml = null;
            if (iterator != null && iterator.hasNext()) {
                child = (ParseNode) iterator.next();
                String type = child.value("@type");
                if (StringUtil.same(type, "service-response")) {
                    xml = this.readReply(tempChannel);
                } else {
                    desc = child.element("resource", false);
                }
            }

            if (xml == null) {
                if (desc == null) {
                    // child is null once the descriptors run out, and drainStream then fails if
                    // the packet length is unknown.
                    this.drainStream(tempChannel, child, result, destination);
                } else {
                    this.client.fetchResource(desc.value("@proto"), desc, destination, existingResult, listener);
                }
            } else {
                result.merge(xml);
            }
        }
    }

    /**
     * Streams one attachment packet into the destination. A stream of unknown length (-1) is cut
     * to the descriptor's size, and a size of -1 keeps the stream unbounded.
     */
    @SneakyThrows
    private void drainStream(PacketChannel tempChannel, ParseNode child, ParseNode result, OutputSpec destination) {

        Packet packet = tempChannel.nextPacket();

        try {
            try {
                AttachmentStream input = packet.stream();
                if (input.length() == -1L) {
                    if (child == null) {
                        throw new Exception("Protocol error: result missing any/enough attachment descriptor nodes.");
                    }

                    long size = child.longValue("size");
                    if (size != -1L) {
                        input = new LimitedStream(packet.stream(), size);
                        input.setType(packet.type);
                    }
                }

                boolean started = false;

                try {
                    // Progress is reported with code 2 and the stream length before any data is
                    // consumed.
                    if (this.transferListener != null) {
                        this.transferListener.onProgress(2, input.length());
                    }

                    started = true;
                    if (this.transferListener != null) {
                        input = new MonitoredInput(this.transferListener, input, false);
                    }

                    // A StreamReplyHandler also receives the result node. The stream type is
                    // filled in from the packet when it is missing.
                    if (destination instanceof StreamReplyHandler) {
                        StreamReplyHandler handler = (StreamReplyHandler) destination;
                        if (input.type() == null) {
                            input.setType(packet.type);
                        }

                        handler.handle(result, input);
                    } else {
                        destination.consume(input, packet.type);
                    }

                    if (this.transferListener != null) {
                        this.transferListener.onDone();
                    }
                } catch (AbortedException aborted) {
                    if (started && this.transferListener != null) {
                        this.transferListener.onDone();
                    }

                    this.disconnect(true);
                    throw aborted;
                } catch (Throwable t) {
                    // On other failures, the rest of this stream is drained, done is reported, and
                    // the outer handlers then drain the remaining packets and the packet itself
                    // before rethrowing.
                    this.drainStream(input, this.transferTimeout);
                    if (started && this.transferListener != null) {
                        this.transferListener.onDone();
                    }

                    throw t;
                }
            } catch (Throwable t) {
                this.drainPackets(tempChannel, this.transferTimeout);
                throw t;
            }
        } catch (Throwable t) {
            if (!packet.drain(this.transferTimeout)) {
                this.disconnect(true);
            }

            throw t;
        }

        // On success, leftover bytes are drained. If that cannot finish within the transfer
        // timeout, the channel is out of step, so the connection is dropped.
        if (!packet.drain(this.transferTimeout)) {
            this.disconnect(true);
        }
    }

    private void drainStream(AttachmentStream stream, long maxWaitTime) {

        // A known length above maxDrainSize is not read at all, and the connection is dropped
        // instead.
        long remaining = stream.length();
        if (remaining > this.maxDrainSize) {
            this.disconnect(true);
        } else {
            byte[] buf = new byte[1024];
            int numRead = 0;

            long start;
            try {
                start = Clock.now();
                // An unknown length (-1) means reading until end of stream or until maxWaitTime
                // runs out.
                if (remaining == -1L) {
                    remaining = Long.MAX_VALUE;
                }

                // Reads in 1024-byte chunks. It returns on end of stream or when remaining reaches
                // 0, and disconnects once more than maxWaitTime has passed with data still left,
                // or on any read error.
                do {
                    if (remaining <= 0L || (numRead = stream.read(buf)) == -1) {
                        return;
                    }

                    remaining -= numRead;
                } while (remaining <= 0L || Clock.now() - start <= maxWaitTime);

                this.disconnect(true);
            } catch (Throwable t) {
                this.disconnect(true);
            }
        }
    }

    /**
     * Drains packets until the channel has none left, all packets sharing one time budget. With a
     * budget of 10000 and a first packet taking 4000, the next packet gets at most 6000. Running
     * out of time or a packet that fails to drain drops the connection.
     */
    private boolean drainPackets(PacketChannel tempChannel, long maxWaitTime) {

        try {
            long start = System.currentTimeMillis();

            Packet packet;
            long remainingWaitTime;
            do {
                if (!tempChannel.hasMore()) {
                    return true;
                }

                remainingWaitTime = maxWaitTime - (System.currentTimeMillis() - start);
                if (remainingWaitTime <= 0L) {
                    this.disconnect(true);
                    return false;
                }

                packet = tempChannel.nextPacket();
            } while (packet.drain(remainingWaitTime));

            this.disconnect(true);
            return false;
        } catch (Throwable t) {
            this.disconnect(true);
            return true;
        }
    }
}
