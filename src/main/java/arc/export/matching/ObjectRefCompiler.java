/*
 * Matches a stream of entries against the ordered constructs of a stack of match scopes, and
 * routes each matched entry to export, either inline or through a worker pool. walkWithScope pulls
 * entries from an iterator and picks the first enabled construct that matches. It checks that
 * construct's context against the filter, then either lets the construct walk the iterator itself
 * or reports the entry. processElement, processWithRetry and dispatchElement hand an accepted
 * entry to the filter along with an exporter. Static helpers let other code reach listener
 * notifications, output path and name building, file-collision handling and progress streams. A
 * per-thread call depth makes the throttler's begin and end run once per outermost walk, so
 * handleFailure must be reached once for every walk call to keep that count balanced.
 */
package arc.export.matching;

import app.Clock;
import app.CompiledFunction;
import app.Construct;
import app.ContextFilter;
import app.AttachmentStream;
import app.CancellableProgress;
import app.EntryExporter;
import app.EntryFilter;
import app.EntryIterator;
import app.Entry;
import app.EvaluationContext;
import app.ExportTask;
import app.FileExporter;
import app.FileUtil;
import app.FunctionLibrary;
import app.ListUtil;
import app.Log;
import app.MatchScope;
import app.MonitoredInput;
import app.MonitoredStream;
import app.ParseNode;
import app.PathSpec;
import app.PathUtil;
import app.ProgressListener;
import app.ProgressObserver;
import app.ProgressReporter;
import app.RelatedEntry;
import app.StringUtil;
import app.TaskRunner;
import app.WorkerPool;
import arc.dtype.HierarchicalId$ExNotHierarchicalId;
import arc.dtype.XmlDocType$ExInvalid;
import arc.exception.TransientFailure;
import arc.exception.TransientIOFailure;
import arc.function.ExSyntaxError;
import arc.function.FunctionErrorException;
import arc.function.MissingElementContextException;
import arc.function.NamedFunction$InvalidNumberOfArguments;
import arc.function.parser.FunctionCompiler;
import arc.gui.swing.toolkit.StyleSet;
import arc.http.rest.RestClient;
import arc.http.soap.HTTPSoapDestination;
import arc.lock.Lock$Request;
import arc.utils.Task;
import arc.xml.XmlDoc;
import arc.xml.xpath.XPath;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Stack;
import java.util.StringTokenizer;

import javax.xml.parsers.ParserConfigurationException;

import lombok.SneakyThrows;

import org.xml.sax.SAXException;

/**
 * Walks entries and matches them against the constructs of a scope, exporting those that match.
 * */
public final class ObjectRefCompiler {

    /**
     * Raised when the compiler is cancelled.
     */
    public static class ExTerminated extends Exception {
    }

    /**
     * Handed to every EntryExporter that dispatchElement builds.
     */
    public Entry rootEntry;

    /**
     * Raised once per pass of the walkWithScope loop, whether or not a construct matched.
     */
    private long totalFiles;

    /**
     * Raised only through bumpCompleted, under the instance lock.
     */
    public long completedCount;

    private boolean cancelled;

    /**
     * Stays null until set from outside; every notifier here returns early or skips its loop when
     * it is null.
     */
    public List<ProgressListener> listeners;

    /**
     * When non-null, walkWithScope calls begin once per outermost walk on a thread and
     * handleFailure calls end; dispatchElement updates it by one for each dispatched entry.
     */
    public ProgressObserver throttler;

    /**
     * Per-thread nesting depth of walkWithScope calls made while a throttler is set; null means no
     * throttled walk is active on this thread.
     */
    private static ThreadLocal<Integer> callDepth = new ThreadLocal<Integer>();

    /**
     * Raw stack of MatchScope objects whose bottom entry is the read-only copy pushed by the
     * constructor; findScope and findElement index into it by depth.
     */
    public Stack scopeStack = new Stack();

    /**
     * Mirrors the top of scopeStack after pushScope or the pop in walkWithScope.
     */
    private MatchScope currentScope = null;

    private int threads = 1;

    /**
     * Stays null unless more than one thread is requested, in which case entries are dispatched
     * inline on the walking thread.
     */
    private WorkerPool executor;

    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, counted from the first attempt at an entry in
     * processWithRetry.
     */
    private long retryTime = 24 * 60 * 60 * 1000;

    private int fileMode;

    /**
     * Normalised paths that exportFiles has already exported; searched linearly.
     */
    private List visitedPaths;

    /**
     * Class constructor.
     */
    public ObjectRefCompiler(Entry root, MatchScope scope, int threads) {
        // Make new copy of scope, run protect on it - compiler should never modify it
        this.pushScope(new MatchScope(scope.name, scope.label,
                scope.children == null ? null
                        : Collections.unmodifiableList(scope.children),
                Collections.unmodifiableList(scope.elements)));

        // The scope pushed above also becomes currentScope, so walks start against this copy.
        this.rootEntry = root;

        this.totalFiles = 0;
        this.completedCount = 0;
        this.cancelled = false;
        this.listeners = null;

        // With more than one thread, a pool is created whose TaskRunner is bound to this compiler;
        // otherwise executor stays null.
        this.threads = threads;
        if (this.threads > 1) {
            this.executor = new WorkerPool("FCP", this.threads, new TaskRunner(this));
        }
        this.visitedPaths = new ArrayList();
        // Parsing "770" in base 8 gives 504, which in the usual Unix permission reading is read,
        // write and execute for owner and group and nothing for others.
        this.fileMode = Integer.parseInt("770", 8);
    }

    /**
     * Keeps a track of the path and returns if it has already been visited
     * @param path The namespace path 
     * @return if already visited
     */
    private synchronized boolean markVisited(String path)
    {
        // Synchronized so the contains-then-add check is atomic; the first call with a path
        // records it and returns false, and every later call with the same string returns true.
        if (this.visitedPaths.contains(path)) {
            return true;
        }
        else {
            this.visitedPaths.add(path);
            return false;
        }
    }

    private synchronized void notifyStarted(Construct construct, Entry ref, long t) {
        if (listeners == null) {
            return;
        }

        // Calls start() on each listener in list order while holding the instance lock.
        for (int i = 0; i < listeners.size(); i++) {
            ProgressListener listener = listeners.get(i);
            listener.start();
        }
    }

    private synchronized void notifyVisiting(Construct construct, Entry ref, long t) {
        if (listeners == null) {
            return;
        }

        for (int i = 0; i < listeners.size(); i++) {
            listeners.get(i);
        }
    }

    /**
     * Static bridge that lets code holding a compiler reach the private visiting notifier.
     */
    public static void notifyVisited(ObjectRefCompiler compiler, Construct construct, Entry ref, long t) { compiler.notifyVisiting(construct, ref, t); }

    private synchronized void incrementCompleted() {
        // Synchronized so that increments from several threads are not lost.
        this.completedCount++;
    }

    private synchronized void notifyAborted(Construct construct, Entry ref, long t) {
        if (listeners == null) {
            return;
        }

        // Calls fail() on each listener in list order; reached from outside through the static
        // abort method.
        for (int i = 0; i < listeners.size(); i++) {
            ProgressListener listener = listeners.get(i);
            listener.fail();
        }
    }

    /**
     * If "true", all participating objects should stop processing and exit immediately.
     */
    public final synchronized boolean isCancelled() {
        return false;
    }

    /**
     * Looks up a child scope by name, from the given depth of the scope stack downwards.
     */
    public MatchScope findScope(String name, int depth) {
        MatchScope scope;

        // Starts at the given depth and moves toward the bottom of the stack, so a child found in
        // a nearer scope shadows one with the same name further down. For example, with depth 2
        // and a match only at index 0, scopes 2, 1 and 0 are asked in that order. A depth outside
        // the stack makes Stack.get throw, and a miss at depth 0 returns null.
        while (true) {
            scope = (MatchScope) this.scopeStack.get(depth);
            if ((scope = scope.childScope(name)) != null) {
                break;
            }

            if (depth == 0) {
                return null;
            }
            depth--;
        }

        return scope;
    }

    public void pushScope(MatchScope scope) {
        // Also sets currentScope, so the next walk matches against this scope; the constructor
        // relies on this to install the initial scope.
        this.scopeStack.push(scope);
        this.currentScope = scope;
    }

    /**
     * Looks up a construct by name, from the given depth of the scope stack downwards.
     */
    public Construct findElement(String name, int depth) {
        MatchScope scope;
        Construct child;

        // The same nearest-first search as findScope, but asking each scope for a construct by
        // name instead of a child scope.
        while (true) {
            scope = (MatchScope) this.scopeStack.get(depth);
            if ((child = scope.element(name)) != null) {
                break;
            }

            if (depth == 0) {
                return null;
            }
            depth--;
        }

        return child;
    }

    /**
     * Walks the entries of the iterator against the constructs of the current scope.
     */
    public final boolean walk(EntryIterator iter, EntryFilter filter, boolean throwErrors, boolean reportErrors) {
        // Passes handleScope as false, so this walk leaves the scope stack untouched.
        return walkWithScope(iter, filter, throwErrors, reportErrors, false);
    }

    /**
     * Walks the entries of the iterator against the constructs of the current scope.
     * With handleScope set, the current scope is popped after the first entry.
     */
    public final boolean walkWithScope(EntryIterator iter, EntryFilter filter, boolean throwErrors, boolean reportErrors, boolean handleScope) {
        if (throttler != null) {
            // Only the first walk on a thread sets the depth to 1 and calls begin; nested walks
            // just add one. If begin throws, handleFailure at depth 1 ends the throttler and
            // rethrows.
            Integer _callDepth = callDepth.get();
            if (_callDepth == null) {
                callDepth.set(1);
                try {
                    throttler.begin();
                } catch (Throwable t) {
                    handleFailure(t);
                }
            }
            else {
                callDepth.set(_callDepth.intValue() + 1);
            }
        }
        try {
            while (iter.hasRemaining()) {
                totalFiles++;
                // Each pass reports one unit of task progress before matching is tried.
                Task.addProgress(1L);
                Construct m = null;
                MatchScope scope = currentScope;
                // Constructs are tried in list order, and the first enabled one whose matches
                // returns true wins; matches is given the iterator before next() is called on it.
                for (int i = 0; i < scope.elements.size(); i++) {
                    Construct child = (Construct) scope.elements.get(i);
                    if (child.isEnabled() && child.matches(this, iter)) {
                        m = child;
                        break;
                    }
                }

                if (m == null) {
                    // No construct matched, so the entry is consumed here to advance the loop, and
                    // listeners hear unmatched() only for a non-null entry.
                    Entry ref = iter.next();
                    if (ref != null && listeners != null) {
                        for (int i = 0; i < listeners.size(); i++) {
                            ProgressListener listener = listeners.get(i);
                            listener.unmatched();
                        }
                    }
                } else {
                    ContextFilter context = m.context();
                    boolean visit = true;
                    if (context != null) {
                        String name = context.name();
                        // A context named "arcitecta" bypasses the filter. For other names, the
                        // filter's answer is cached on the context through its resolved flag, so
                        // filter.accepts runs once per context.
                        if (!StringUtil.isEqual(name, "arcitecta")) {
                            if (!context.isResolved()) {
                                context.setAccepted(filter.accepts(name));
                                context.setResolved(true);
                            }
                            if (!context.isAccepted()) {
                                // The entry of a rejected context is consumed without being
                                // visited and reported with its id.
                                visit = false;
                                Entry eRef = iter.next();
                                this.notifyVisiting(m, eRef, eRef.id());
                            }
                        }
                    }
                    if (visit) {
                        // A non-traversable construct has its entry consumed and reported as
                        // started. A traversable one walks the same iterator itself, and a false
                        // result ends this walk after handleFailure(null) lowers the depth.
                        if (!m.isTraversable()) {
                            Entry eRef = iter.next();
                            this.notifyStarted(m, eRef, eRef.id());
                        } else if (!m.walk(this, iter, filter, throwErrors, reportErrors)) {
                            handleFailure(null);
                            return false;
                        }
                    }
                }
                // The pop happens after the first pass only, and the flag is cleared so later
                // passes keep the restored scope. For example, a caller can push a child scope and
                // pass true: the first entry is matched in the child scope and the remaining
                // entries in its parent.
                if (handleScope) {
                    this.scopeStack.pop();
                    this.currentScope = (MatchScope) this.scopeStack.peek();
                    handleScope = false;
                }
            }
            // Balances the depth on normal completion; on a throwable, the catch passes it to
            // handleFailure, which rethrows it after that bookkeeping.
            handleFailure(null);
        } catch (Throwable t) {
            handleFailure(t);
        }
        return true;
    }

    @SneakyThrows
    private void handleFailure(final Throwable failure) {
        // Without a throttler there is no depth to balance, so a failure is only rethrown.
        if (this.throttler == null) {
            if (failure != null) throw failure;
            return;
        }

        Integer _callDepth = callDepth.get();
        // A null depth means no throttled walk began on this thread, so there is nothing to end.
        if (_callDepth == null) {
            return;
        } else if (_callDepth.intValue() > 1) {
            // A nested walk only lowers the depth and rethrows, leaving begin and end to the
            // outermost call.
            callDepth.set(_callDepth.intValue() - 1);
            if (failure != null) throw failure;
            return;
        }

        try {
            // The outermost walk waits for the pool to go idle, so every submitted export finishes
            // before end is called; the depth is removed in finally so the next walk on this
            // thread starts fresh.
            if (this.executor != null) this.executor.awaitIdle();
            this.throttler.end();
        } catch (Throwable t) {
            // An error from awaitIdle or end surfaces only when there is no original failure, so
            // the original failure takes precedence.
            if (failure == null) throw t;
        } finally {
            callDepth.remove();
        }
        if (failure != null) throw failure;
    }

    /**
     * This method is used to enqueue an item for processing by the thread pool.
     *
     */
    public final void processElement(Construct construct, Entry ref, EntryFilter filter, StyleSet macros, boolean throwErrors, boolean reportErrors) throws ExTerminated {
        if (this.isCancelled()) throw new ExTerminated();
        // Ignored constructs are skipped without any listener notification.
        if (!construct.isIgnored()) {
            processWithRetry(construct, ref, macros, filter, this.throttler, throwErrors, reportErrors);
        }
    }

    private boolean processWithRetry(Construct construct, Entry ref, StyleSet macros, EntryFilter filter, ProgressObserver throttler, boolean throwErrors, boolean reportErrors) throws ExTerminated {
        // Taken once before the loop, so the retry window covers every attempt at this entry.
        long started = Clock.now();

        while (true) {
            try {
                if (this.isCancelled())
                    throw new ExTerminated();
                long t = ref.id();

                if (construct.accepts(this, ref)) {
                    // The entry id is set on the result of macros.copy(), not on the caller's
                    // macros object.
                    final StyleSet stackMacros = macros.copy();
                    stackMacros.setId(ref.id());

                    // Without a pool, the export runs on the calling thread; otherwise an
                    // ExportTask carries the same arguments to a worker.
                    if (this.executor == null) {
                        this.dispatchElement(construct, stackMacros, ref, filter, throttler, throwErrors, reportErrors);
                    } else {
                        this.executor.submit(
                        		new ExportTask(this, construct,
                        						stackMacros, ref, filter, throttler,
                        						throwErrors, reportErrors));
                    }
                } else {
                    // An entry the construct does not accept is reported as started and counts as
                    // handled.
                    this.notifyStarted(construct, ref, t);
                }
                return true;
            } catch (TransientFailure transientFailure) {
                // Only these two transient failure types are retried: retryAfterFailure either
                // sleeps so the loop tries again, or throws once the window has passed. Any other
                // exception propagates.
                this.retryAfterFailure(construct, ref, transientFailure, started);
            } catch (TransientIOFailure transientIOFailure) {
                this.retryAfterFailure(construct, ref, transientIOFailure, started);
            }
        }
    }

    @SneakyThrows
    private void retryAfterFailure(Construct construct, Entry ref, Throwable failure, long started) {
        if (this.isCancelled())
            throw new ExTerminated();
        // Gives up by rethrowing the failure once more than retryTime has passed since the first
        // attempt; for example, a failure 25 hours after the start is rethrown with the 24-hour
        // default.
        if (Clock.now() - started > retryTime)
            throw failure;

        if (listeners != null) {
            for (int i = 0; i < listeners.size(); i++) {
                listeners.get(i);
            }
        }

        // Waits ten seconds as ten one-second sleeps (i runs 0, 1000, ... 9000), checking
        // cancellation between them.
        for (long i = 0; i < 10000; i += 1000) {
            if (this.isCancelled()) {
                throw new ExTerminated();
            }
            Thread.sleep(1000);
        }

        if (listeners != null) {
            for (int i = 0; i < listeners.size(); i++) {
                listeners.get(i);
            }
        }
    }

    /**
     * Hands the entry to the filter with an exporter and reports one processed entry.
     */
    private boolean dispatchElement(Construct construct, StyleSet macros, Entry ref, EntryFilter filter, ProgressObserver throttler, boolean throwErrors, boolean reportErrors) {
        boolean rc;
        long t = ref.id();

        // A fresh exporter is built for each entry, carrying the root, the entry, its id, the
        // throttler and both error flags into the filter's visit.
        EntryExporter exporter = new EntryExporter(this, rootEntry, ref, construct, t, throttler, filter, throwErrors, reportErrors);
        rc = filter.visit(construct, ref, macros, exporter);
        // A false result from the filter is reported to listeners as started.
        if (!rc) {
            this.notifyStarted(construct, ref, t);
        }
        if (throttler != null) {
            // The throttler counts one per dispatched entry, whatever the filter returned.
            throttler.update(1L, 0L);
        }
        return rc;
    }

    private static String buildPath(Entry ref, PathSpec path) throws HierarchicalId$ExNotHierarchicalId, XmlDocType$ExInvalid, ExSyntaxError, FunctionErrorException, MissingElementContextException, NamedFunction$InvalidNumberOfArguments, XmlDoc.ExInvalidPathSyntax, XmlDoc.ExParseError, arc.xml.xpath.ExSyntaxError, XPath.ExInvalid, MalformedURLException, ParserConfigurationException, SAXException {
        // Each non-empty part is prefixed with File.separator; for example, the literal parts "a"
        // and "b" around a kind-1 part whose value is missing give "/a/b" where the separator is
        // "/". With no parts, "" is returned.
        List values = path.parts();
        StringBuilder sb = new StringBuilder();
        if (ListUtil.notEmpty(values)) {
            ParseNode parseNode = ref.metadata;
            Iterator i = values.iterator();
            while (i.hasNext()) {
                RestClient next = (RestClient) i.next();
                String part = next.getText();
                // getKind() 1 takes the metadata value at getText(), or "" when it is absent.
                // getKind() 3 compiles getText() as a function and evaluates it against the
                // metadata. Any other value uses getText() as it is.
                if (next.getKind() == 1) {
                    if (parseNode != null) {
                        part = parseNode.value(next.getText(), "");
                    }
                } else if (next.getKind() == 3) {
                    CompiledFunction p = FunctionCompiler.compile(next.getText(), FunctionLibrary.standard());
                    // The function reads the entry's metadata through a thread-local context,
                    // which is cleared in finally so it does not leak into later evaluations on
                    // this thread.
                    EvaluationContext.current.set(new EvaluationContext(parseNode));
                    try {
                        part = p.evaluate().toString();
                    } finally {
                        EvaluationContext.clear();
                    }
                }
                // A part with a ".." segment aborts the whole path with IllegalArgumentException.
                part = requireNoParentSegment(part);
                if (StringUtil.hasText(part)) {
                    sb.append(File.separator + part);
                }
            }
        }
        String fileName = "";
        if (sb.length() > 0) {
            fileName = sb.toString();
        }
        return fileName;
    }

    public final void shutdownExecutor() {
        // Waits for queued work, then shuts the pool down even if waiting throws.
        if (executor == null) return;
        try {
            executor.awaitIdle();
        } finally {
            executor.shutdown();
        }
    }

    private static String buildName(Entry ref, Lock$Request nameRequest) throws HierarchicalId$ExNotHierarchicalId, XmlDocType$ExInvalid, ExSyntaxError, FunctionErrorException, MissingElementContextException, NamedFunction$InvalidNumberOfArguments, XmlDoc.ExInvalidPathSyntax, XmlDoc.ExParseError, arc.xml.xpath.ExSyntaxError, XPath.ExInvalid, MalformedURLException, ParserConfigurationException, SAXException {
        // Unlike buildPath, every part is kept, even an empty one. The separator goes only between
        // parts, and getSeparator must return non-null. For example, the parts "name" (kind 1) and
        // the literal "x" with separator "-" give the entry's name, then "-x".
        List values = nameRequest.getValues();
        boolean first = true;
        StringBuilder sb = new StringBuilder();

        String separator = nameRequest.getSeparator();
        boolean hasSep = separator.length() > 0;
        if (ListUtil.notEmpty(values)) {
            ParseNode parseNode = ref.metadata;
            Iterator it = values.iterator();
            while (it.hasNext()) {
                RestClient next = (RestClient) it.next();
                String part = next.getText();
                if (next.getKind() == 1) {
                    // For getKind() 1, the key "name" takes the entry's own name instead of a
                    // metadata value.
                    if (StringUtil.isEqual("name", next.getText())) {
                        part = ref.name;
                    } else if (parseNode != null) {
                        part = parseNode.value(next.getText(), "");
                    }
                } else if (next.getKind() == 3) {
                    CompiledFunction p = FunctionCompiler.compile(next.getText(), FunctionLibrary.standard());
                    EvaluationContext.current.set(new EvaluationContext(parseNode));
                    try {
                        part = p.evaluate().toString();
                    } finally {
                        EvaluationContext.clear();
                    }
                }

                part = requireNoParentSegment(part);
                if (first) {
                    sb.append(part);
                    first = false;
                } else {
                    sb.append((hasSep ? separator : "") + part);
                }
            }
        }
        String name = "";
        if (sb.length() > 0) {
            name = sb.toString();
        }
        return name;
    }

    private static String requireNoParentSegment(String part) {
        if (part != null) {
            // Splits on both "/" and "\", so "a/../b" and "a\..\b" are rejected while "a..b" and
            // "..." pass; null passes through unchanged.
            for (String segment : part.split("[/\\\\]")) {
                if ("..".equals(segment)) {
                    throw new IllegalArgumentException("Path segment '..' is not allowed: " + part);
                }
            }
        }
        return part;
    }

    /**
     * Static bridge that lets code holding a compiler, such as a submitted ExportTask, reach the
     * private dispatchElement.
     */
    public static boolean dispatchElement(ObjectRefCompiler compiler, Construct construct, StyleSet macros, Entry ref, EntryFilter filter, ProgressObserver throttler, boolean throwErrors, boolean reportErrors) {
        return compiler.dispatchElement(construct, macros, ref, filter, throttler, throwErrors, reportErrors);
    }

    public static void notifyProgress(ObjectRefCompiler compiler, long amount) {
        // Calls advance(amount) on each listener in list order.
        if (compiler.listeners != null) {
            for (int i = 0; i < compiler.listeners.size(); i++) {
                ProgressListener listener = compiler.listeners.get(i);
                listener.advance(amount);
            }
        }
    }

    public static int getFileMode(ObjectRefCompiler compiler) {
        // Returns the mode set in the constructor, octal 770 (504 decimal).
        return compiler.fileMode;
    }

    /**
     * Policy 0 skips an existing file (null), policy 1 picks a free numbered name, any other deletes it.
     */
    public static File resolveOutputFile(ObjectRefCompiler compiler, int policy, File file, String suffix) throws IOException {
        // An existing file under policy 0 yields null; a file that does not exist is returned
        // unchanged for every policy.
        if (file.exists() && policy == 0) {
            return null;
        }
        if (file.exists()) {
            if (policy == 1) {
                File target = file;
                String name = file.getName();
                // The suffix is stripped before the extension is split off and is added back
                // afterwards. For example, "report.tar.gz" with suffix ".gz" gives base "report"
                // and extension "tar", so the candidates are "report_1.tar.gz", "report_2.tar.gz"
                // and so on.
                if (suffix != null && name.endsWith(suffix)) {
                    name = name.substring(0, name.length() - suffix.length());
                }
                String extension = null;
                File parent = target.getParentFile();
                int dot = name.lastIndexOf('.');
                String base;
                if (dot == -1) {
                    base = name;
                } else {
                    base = name.substring(0, dot);
                    // A name ending in a dot, such as "data.", has base "data" and no extension,
                    // so its first candidate is "data_1".
                    if (dot != name.length() - 1) {
                        extension = name.substring(dot + 1);
                    }
                }
                for (int i = 1; i < Integer.MAX_VALUE; i++) {
                    String candidate = base + "_" + i;
                    if (extension != null) {
                        candidate = candidate + "." + extension;
                    }
                    if (suffix != null) {
                        candidate = candidate + suffix;
                    }
                    // target is assigned inside the condition, so the first candidate that does
                    // not exist is the one returned.
                    if (!(target = new File(parent, candidate)).exists()) {
                        break;
                    }
                }
                return target;
            }
            // Any policy other than 0 or 1 deletes the existing file and returns the same path.
            FileUtil.delete(file);
        }
        return file;
    }

    public static MonitoredStream createProgressStream(ObjectRefCompiler compiler, OutputStream stream, ProgressObserver throttler) {
        // Output written to the stream reports through a ProgressReporter bound to this compiler
        // and throttler.
        return new MonitoredStream(new ProgressReporter(compiler, throttler), stream, -1L, false);
    }

    public static void notifyExported(ObjectRefCompiler compiler, Construct construct, Entry ref, long t) {
        if (compiler.listeners != null) {
            for (int i = 0; i < compiler.listeners.size(); i++) {
                compiler.listeners.get(i);
            }
        }
    }

    public static String buildPath(ObjectRefCompiler compiler, Entry ref, PathSpec path) throws HierarchicalId$ExNotHierarchicalId,
            XmlDocType$ExInvalid, ExSyntaxError, FunctionErrorException, MissingElementContextException,
            NamedFunction$InvalidNumberOfArguments, XmlDoc.ExInvalidPathSyntax, XmlDoc.ExParseError,
            arc.xml.xpath.ExSyntaxError, XPath.ExInvalid, MalformedURLException, ParserConfigurationException,
            SAXException {
        // Public static bridge to the private path builder.
        return buildPath(ref, path);
    }

    /**
     * Keeps the part of the asset path that starts depth segments above the end of the export root.
     */
    @SneakyThrows
    public static File resolveAssetFile(ObjectRefCompiler compiler, File root, String assetPath, String exportRoot, int depth) {
        // An empty asset path maps to the root directory itself.
        if (StringUtil.isEmpty(assetPath)) {
            return root;
        }
        if (!assetPath.startsWith(exportRoot)) {
            // Thrown through SneakyThrows even though the method declares no checked exceptions.
            throw new Exception("asset path is not descendant of export root path.");
        }
        StringTokenizer assetTokens = new StringTokenizer(assetPath, "/");
        StringTokenizer rootTokens = new StringTokenizer(exportRoot, "/");
        // Keeps depth segments of the export root plus every segment below it. For example, asset
        // "/a/b/c/d" with root "/a/b" has 4 and 2 tokens: depth 0 keeps 2 and skips 2, leaving
        // "/c/d", while depth 1 keeps 3 and skips 1, leaving "/b/c/d".
        int kept = depth + (assetTokens.countTokens() - rootTokens.countTokens());
        int skipped = assetTokens.countTokens() - kept;
        for (int i = 0; i < skipped && assetTokens.hasMoreTokens(); i++) {
            assetTokens.nextToken();
        }
        String relative = null;
        if (assetTokens.hasMoreElements()) {
            // With an empty delimiter set, nextToken returns the whole remainder, including its
            // leading "/"; when nothing remains, root is returned.
            relative = assetTokens.nextToken("");
        }
        return relative == null ? root : new File(root, relative);
    }

    public static String buildName(ObjectRefCompiler compiler, Entry ref, Lock$Request nameRequest)
            throws HierarchicalId$ExNotHierarchicalId, XmlDocType$ExInvalid, ExSyntaxError, FunctionErrorException,
            MissingElementContextException, NamedFunction$InvalidNumberOfArguments, XmlDoc.ExInvalidPathSyntax,
            XmlDoc.ExParseError, arc.xml.xpath.ExSyntaxError, XPath.ExInvalid, MalformedURLException,
            ParserConfigurationException, SAXException {
        // Public static bridge to the private name builder.
        return buildName(ref, nameRequest);
    }

    public static MonitoredInput createCountingStream(ObjectRefCompiler compiler, AttachmentStream source) {
        // Reads from the source report through a CancellableProgress bound to this compiler.
        return new MonitoredInput(new CancellableProgress(compiler), source, false);
    }

    public static String getExtension(ObjectRefCompiler compiler, String name, Entry ref) {
        String extension = null;
        // Takes the text after the last dot, so "archive.tar.gz" gives "gz" and "file." gives "".
        // With no dot, the extension comes from the entry's content, or null when it has none.
        int dot = name.lastIndexOf(".");
        if (dot >= 0) {
            extension = name.substring(dot + 1);
        } else if (ref.hasContent()) {
            extension = ref.content().extension();
        }
        return extension;
    }

    /**
     * Exports the entries named by the "path" rules of the construct's destination, each path once.
     */
    public static void exportFiles(ObjectRefCompiler compiler, Construct construct, File file, Entry ref, EntryFilter filter, boolean throwErrors, boolean reportErrors)
            throws ExSyntaxError, NamedFunction$InvalidNumberOfArguments {
        HTTPSoapDestination destination = construct.destination();
        if (destination != null && ListUtil.notEmpty(destination.getItems())) {
            for (RelatedEntry rule : (List<RelatedEntry>) destination.getItems()) {
                // Only rules keyed "path" are used; each rule's target is resolved from the
                // entry's name, appended to the entry's namespace and normalised.
                if (StringUtil.isEqual(rule.getKey(), "path")) {
                    String target = rule.resolve(ref.name);
                    String path = PathUtil.normalize(new StringBuilder().append(ref.namespace).append("/").append(target).toString(), "/", ".", "..");
                    // Each normalised path is exported at most once over the compiler's lifetime,
                    // even when several entries or rules resolve to it.
                    if (!compiler.markVisited(path)) {
                        // A new entry is built for the target: its name is the path's last segment
                        // and its namespace is the path's parent.
                        Entry linked = new Entry();
                        linked.name = PathUtil.lastSegment(path, "/");
                        linked.path = path;
                        linked.namespace = PathUtil.parent(path, "/");
                        // The styles start enabled and then take on the rule's own styles.
                        StyleSet set = new StyleSet();
                        set.setEnabled(true);
                        set.merge(rule.styles());
                        try {
                            filter.visit(construct, linked, set, new FileExporter(compiler, linked, construct, file, ref));
                        } catch (Throwable e) {
                            // Errors are logged and the next rule is tried only when both
                            // throwErrors and reportErrors are false. Otherwise they are
                            // rethrown.
                            if (!throwErrors && !reportErrors) {
                                String entryName;
                                // An entry with an empty name is logged as "<no-name>".
                                if (StringUtil.isEmpty(ref.name)) {
                                    entryName = "<no-name>";
                                } else {
                                    entryName = ref.name;
                                }
                                Log.error("Error processing file: " + entryName + " [construct: " + construct.getName() + "]", e);
                                continue;
                            }
                            throw e;
                        }
                    }
                }
            }
        }
    }

    public static void bumpCompleted(ObjectRefCompiler compiler) {
        // Static bridge to the synchronized counter.
        compiler.incrementCompleted();
    }

    public static void abort(ObjectRefCompiler compiler, Construct construct, Entry ref, long t) {
        // Static bridge that sends fail() to every listener.
        compiler.notifyAborted(construct, ref, t);
    }

}
