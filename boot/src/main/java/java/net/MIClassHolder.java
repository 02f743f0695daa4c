package java.net;

/**
 * Holds the one call manager that the agent's premain sets before it adds its transformer, so the
 * injected code, which calls it without a null check, finds it set.
 */
public class MIClassHolder
{
    private static volatile MICallManager callManager;

    public static void setCallManager(MICallManager manager)
    {
        callManager = manager;
    }

    public static MICallManager getCallManager()
    {
        return callManager;
    }
}
