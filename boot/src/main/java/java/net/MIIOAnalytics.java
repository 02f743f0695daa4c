package java.net;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * IO analytics for the code injected into the JDK's socket streams and socket channels.
 * Bytes are counted per remote ip:port in the traffic map ({rx, tx} as AtomicLong[2]); bytes moved while a call is
 * bound to the thread are also counted in the socket map and handed to that call. getMap and getSocketMap hand over
 * what was counted since the last read and start afresh. Runs inside JDK IO paths: it never throws, uses only
 * java.base, and has no lambdas or string concatenation.
 */
public class MIIOAnalytics
{
    private static final ThreadLocal<MICallInterface> currentCall = new ThreadLocal<MICallInterface>();
    private static final ThreadLocal<Boolean> counting = new ThreadLocal<Boolean>();
    private static volatile ConcurrentHashMap<IPPort, AtomicLong[]> trafficMap = new ConcurrentHashMap<IPPort, AtomicLong[]>();
    private static volatile ConcurrentHashMap<IPPort, AtomicLong[]> socketMap = new ConcurrentHashMap<IPPort, AtomicLong[]>();

    public static void setThreadLocal(MICallInterface call)
    {
        currentCall.set(call);
    }

    public static void removeThreadLocal()
    {
        currentCall.remove();
    }

    /** Null and wildcard addresses are not counted. */
    public static Boolean isRequiredIp(InetAddress addr)
    {
        return Boolean.valueOf(addr != null && !addr.isAnyLocalAddress());
    }

    public static void addRX(InetAddress addr, int port, int n)
    {
        add(addr, port, n, true);
    }

    public static void addRX(InetAddress addr, int port, long n)
    {
        add(addr, port, n, true);
    }

    public static void addTX(InetAddress addr, int port, int n)
    {
        add(addr, port, n, false);
    }

    public static void addTX(InetAddress addr, int port, long n)
    {
        add(addr, port, n, false);
    }

    public static Map getMap()
    {
        ConcurrentHashMap<IPPort, AtomicLong[]> map = trafficMap;
        trafficMap = new ConcurrentHashMap<IPPort, AtomicLong[]>();
        return map;
    }

    public static Map getSocketMap()
    {
        ConcurrentHashMap<IPPort, AtomicLong[]> map = socketMap;
        socketMap = new ConcurrentHashMap<IPPort, AtomicLong[]>();
        return map;
    }

    private static void add(InetAddress addr, int port, long n, boolean read)
    {
        if (n <= 0 || addr == null || counting.get() != null)
        {
            return;
        }
        counting.set(Boolean.TRUE);
        try
        {
            IPPort key = new IPPort(addr.getHostAddress(), port);
            count(trafficMap, key, n, read);
            MICallInterface call = currentCall.get();
            if (call != null)
            {
                count(socketMap, key, n, read);
                if (read)
                {
                    call.addRx(key, n);
                }
                else
                {
                    call.addTx(key, n);
                }
            }
        }
        catch (Throwable t)
        {
        }
        finally
        {
            counting.remove();
        }
    }

    private static void count(ConcurrentHashMap<IPPort, AtomicLong[]> map, IPPort key, long n, boolean read)
    {
        AtomicLong[] bytes = map.get(key);
        if (bytes == null)
        {
            AtomicLong[] fresh = new AtomicLong[] { new AtomicLong(), new AtomicLong() };
            bytes = map.putIfAbsent(key, fresh);
            if (bytes == null)
            {
                bytes = fresh;
            }
        }
        bytes[read ? 0 : 1].addAndGet(n);
    }

    /** A remote ip and port; equal when both are. */
    public static class IPPort
    {
        private final String ip;
        private final int port;

        public IPPort(String ip, int port)
        {
            this.ip = ip;
            this.port = port;
        }

        public String getIP()
        {
            return ip;
        }

        public int getPort()
        {
            return port;
        }

        public boolean equals(Object o)
        {
            if (!(o instanceof IPPort))
            {
                return false;
            }
            IPPort other = (IPPort) o;
            return port == other.port && (ip == null ? other.ip == null : ip.equals(other.ip));
        }

        public int hashCode()
        {
            return 31 * (ip == null ? 0 : ip.hashCode()) + port;
        }

        public String toString()
        {
            return new StringBuilder().append(ip).append(':').append(port).toString();
        }
    }
}
