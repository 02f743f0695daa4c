/*
 * Checks the agent's class transformer against rules read from a byte-code XML. Transformed Dao
 * bytes are defined in a fresh loader and called, and RecordingCall's static event list shows the
 * order in which the injected code set the entry type, named, started, entered, exited and
 * completed calls. Every rule set is written after a shared DTD. The other tests require null from
 * transform for a class without rules, for a disabled rule, and for a rule that cannot be built.
 * They also require bytes for each JDK hook class even when the input array is empty.
 */
package com.zoho.instrument.agent;

import static org.junit.jupiter.api.Assertions.*;

import com.zoho.instrument.Call;

import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ByteCodeTransfomerTest
{
    /** The call class the XML names: records what the wrapper code does with it. */
    public static class RecordingCall
    {
        /**
         * Static, so what every instance records lands in one list; it is cleared before the
         * checked calls.
         */
        static final List<String> events = new ArrayList<>();
        public void setMethodEntryType(Call.METHOD_ENTRY type) { events.add("type " + type); }
        public void start() { events.add("start"); }
        public void setMethodEntry() { events.add("entry"); }
        public void setMethodExit() { events.add("exit"); }
        public void complete() { events.add("complete"); }
        public void complete(Throwable t) { events.add("complete " + t.getMessage()); }
        public void setName(String name) { events.add("name " + name); }
    }

    /** The class the XML instruments. */
    public static class Dao
    {
        /**
         * An empty argument throws, which drives the exception setter and the complete(Throwable)
         * path.
         */
        public String query(String q) { if (q.isEmpty()) { throw new IllegalStateException("empty"); } return q.toUpperCase(); }
        public void open() { }
        public int work(int n) { return n * 2; }
        public void close() { }
        public int inject(int n) { return n; }
    }

    /**
     * Has a "complete" rule and no "start" rule, so no call field exists for the wrapper to
     * complete.
     */
    public static class Unstarted
    {
        public void close() { }
    }

    /**
     * The enable attribute defaults to 'true', so only an explicit 'false' disables a class.
     */
    static final String DTD = "<!DOCTYPE classes [<!ELEMENT classes (class*)><!ELEMENT class (method*)>"
        + "<!ATTLIST class name CDATA #REQUIRED call CDATA #IMPLIED imports CDATA #IMPLIED enable (true|false) 'true'>"
        + "<!ELEMENT method EMPTY><!ATTLIST method name CDATA #REQUIRED operation CDATA #REQUIRED params CDATA #IMPLIED"
        + " setters-at-method-entry CDATA #IMPLIED setters-at-method-exit CDATA #IMPLIED"
        + " setters-at-method-exception CDATA #IMPLIED code CDATA #IMPLIED>]>";
    /**
     * DAO is in the slash form that transform receives; CALL is in the dotted form the XML's call
     * attribute names.
     */
    static final String DAO = "com/zoho/instrument/agent/ByteCodeTransfomerTest$Dao";
    static final String CALL = "com.zoho.instrument.agent.ByteCodeTransfomerTest$RecordingCall";

    @TempDir
    Path dir;

    private void load(String classes) throws Exception
    {
        Path xml = dir.resolve("byte-code.xml");
        Files.writeString(xml, DTD + "<classes>" + classes + "</classes>");
        new BCIXmlParser().loadFromFile(xml.toString());
    }

    private static byte[] bytesOf(String slashName) throws Exception
    {
        // A leading slash makes the resource name absolute, so the original compiled class is read
        // from the test classpath.
        try (InputStream in = ByteCodeTransfomerTest.class.getResourceAsStream("/" + slashName + ".class"))
        {
            return in.readAllBytes();
        }
    }

    /** Defines the transformed bytes in a loader of their own; everything else comes from the test's loader. */
    private static Object newInstance(String slashName, byte[] bytes) throws Exception
    {
        // defineClass runs in the loader's initializer, and loadClass then finds that
        // already-defined class before asking the parent, so the transformed Dao is used.
        // RecordingCall still resolves through the parent, which keeps one shared event list.
        ClassLoader loader = new ClassLoader(ByteCodeTransfomerTest.class.getClassLoader())
        {
            {
                defineClass(slashName.replace('/', '.'), bytes, 0, bytes.length);
            }
        };
        return loader.loadClass(slashName.replace('/', '.')).getConstructor().newInstance();
    }

    private static Object invoke(Object target, String method, Class<?> type, Object arg) throws Throwable
    {
        try
        {
            return target.getClass().getMethod(method, type).invoke(target, arg);
        }
        catch (InvocationTargetException e)
        {
            // Unwrapping lets assertThrows see the IllegalStateException itself rather than the
            // reflection wrapper.
            throw e.getCause();
        }
    }

    @Test
    void wrapsConfiguredMethodsInCalls() throws Throwable
    {
        load("<class name='" + DAO + "' call='" + CALL + "'>"
            + "<method name='query' operation='instrument_method' params='java.lang.String' setters-at-method-entry='setName($1)'"
            + " setters-at-method-exception='setName(\"failed\")'/>"
            + "<method name='open' operation='start'/>"
            + "<method name='work' operation='continue' params='int'/>"
            + "<method name='close' operation='complete'/>"
            + "<method name='inject' operation='inject_code' params='int' code='return $1 + 1;'/></class>");
        // The test loader is passed so the injected code can resolve RecordingCall; the redefined
        // class and the protection domain are null.
        byte[] bytes = new ByteCodeTransfomer().transform(getClass().getClassLoader(), DAO, null, null, bytesOf(DAO));
        assertNotNull(bytes);
        Object dao = newInstance(DAO, bytes);
        RecordingCall.events.clear();

        assertEquals("SQL", invoke(dao, "query", String.class, "sql"));
        IllegalStateException e = assertThrows(IllegalStateException.class, () -> invoke(dao, "query", String.class, ""));
        assertEquals("empty", e.getMessage());
        dao.getClass().getMethod("open").invoke(dao);
        assertEquals(6, invoke(dao, "work", int.class, 3));
        dao.getClass().getMethod("close").invoke(dao);
        assertEquals(4, invoke(dao, "inject", int.class, 3));

        // query("sql") gives type SINGLE, the entry setter's "name sql", start and complete, with
        // the entry setter running before start. query("") adds "name failed" and "complete empty"
        // from the exception path. open, work and close share one MULTI call: start, then entry
        // and exit for each method, and complete after close's exit. inject turned 3 into 4
        // without events.
        assertEquals(List.of("type SINGLE", "name sql", "start", "complete",
            "type SINGLE", "name ", "start", "name failed", "complete empty",
            "type MULTI", "start", "entry", "exit",
            "entry", "exit",
            "entry", "exit", "complete"), RecordingCall.events);

        // the same class loaded again by another loader, as by a second web application
        assertNotNull(new ByteCodeTransfomer().transform(new ClassLoader() { }, DAO, null, null, bytesOf(DAO)));
    }

    @Test
    void leavesUnconfiguredDisabledAndFailingClassesUnchanged() throws Exception
    {
        ByteCodeTransfomer transformer = new ByteCodeTransfomer();
        String plain = "com/zoho/instrument/agent/ByteCodeTransfomerTest";
        // null, not the same bytes: a returned array counts as a transformation of the class
        assertNull(transformer.transform(null, plain, null, null, bytesOf(plain)));
        // The disabled socket rule must yield null; Unstarted's lone "complete" rule cannot be
        // built.
        load("<class name='java/net/Socket$SocketInputStream' enable='false'/>"
            + "<class name='" + plain + "$Unstarted' call='" + CALL + "'>"
            + "<method name='close' operation='complete'/></class>");
        assertNull(transformer.transform(null, "java/net/Socket$SocketInputStream", null, null, new byte[0]));
        // Loads the socket rule again with enable left at its 'true' default.
        load("<class name='java/net/Socket$SocketInputStream'/>");
        // "complete" needs the call field of an earlier "start" in the same class
        assertNull(transformer.transform(getClass().getClassLoader(), plain + "$Unstarted", null, null,
            bytesOf(plain + "$Unstarted")));
    }

    @Test
    void buildsTheJdkHooksAgainstTheBridgeClasses() throws Exception
    {
        ByteCodeTransfomer transformer = new ByteCodeTransfomer();
        // Each hook gets an empty array yet must come back non-null, so these classes' bytes do
        // not come from the argument.
        List<String> hooks = new ArrayList<>(List.of("java/net/Socket$SocketInputStream", "java/net/Socket$SocketOutputStream",
            "sun/nio/ch/SocketChannelImpl", "jdk/internal/net/http/HttpClientImpl"));
        // On feature release 17 the DNS hook is InetAddress itself; on other releases it is the
        // nested PlatformResolver.
        hooks.add(Runtime.version().feature() == 17 ? "java/net/InetAddress" : "java/net/InetAddress$PlatformResolver");
        for (String hook : hooks)
        {
            assertNotNull(transformer.transform(null, hook, null, null, new byte[0]), hook);
        }
    }
}
