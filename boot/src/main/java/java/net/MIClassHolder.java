package java.net;

/**
 * Holds the one call manager that the agent's premain sets. The injected code dereferences it without a
 * null check, so until a manager is set (or after null is set) a manager that starts no call answers.
 */
public class MIClassHolder
{
    private static final MICallManager NO_CALLS = new MICallManager()
    {
        public MICallInterface createAndStartDNSCall(String host) { return null; }
        public MICallInterface createAndStartDNSCall(byte[] addr) { return null; }
        public MICallInterface createAndStartHTTPCall(URL url) { return null; }
        public void completeHTTPCall(int ct, int rt, int status, int clen, boolean chunked, long tx, long rx) { }
        public void completeCall() { }
        public void completeCall(Exception e) { }
    };

    private static volatile MICallManager callManager = NO_CALLS;

    public static void setCallManager(MICallManager manager)
    {
        callManager = manager == null ? NO_CALLS : manager;
    }

    public static MICallManager getCallManager()
    {
        return callManager;
    }
}
