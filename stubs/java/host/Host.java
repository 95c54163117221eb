package host;

import com.mathworks.jmi.LmgrWebHeartbeats;
import com.mathworks.jmi.NativeMatlab;
import com.mathworks.jmi.Support;
import com.mathworks.jmi.bean.CallbackData;
import com.mathworks.jmi.bean.EventCallback;
import com.mathworks.jmi.bean.EventServer;
import com.mathworks.jmi.bean.MatlabBeanInterface;
import com.mathworks.jmi.bean.MatlabCallbackInterface;
import com.mathworks.jmi.tabcompletion.TabCompletionImpl;
import com.mathworks.jmi.tabcompletion.TabCompletionResults;
import com.mathworks.jmi.types.MLArrayRef;
import com.mathworks.mvm.MVM;
import com.mathworks.mvm.context.MvmContext;
import com.mathworks.services.message.MWMessage;

import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.io.Writer;
import java.lang.ref.WeakReference;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.WeakHashMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

/**
 * Stand-in for the host: the native program that loads this library into its JVM. It owns the host
 * thread, which runs the host's events one by one, and gives the native methods of NativeMatlab
 * their host side (stubs/native/nativejmi.c calls the package-private methods here). It holds the
 * host's path folders, variables, arrays, beans and callbacks and answers the library's messages
 * from them.
 */
public final class Host
{
    public static final String VERSION = "1.0 (host stand-in)";

    // Message codes, as the library sends them.
    private static final int REF_CMD = -15, TAB_COMPLETIONS = -16, FS_CHANGE = -17;

    // Array classes and commands of MLArrayRef.
    private static final int CELL = 1, STRUCT = 2, DISPOSE = 0, GET_DATA = 1, CONVERT_CDATA = 3,
        CELL_AT = 4, CELL_INFO_AT = 5, IS_CELL_STR = 6, FIELD_AT = 7, FIELD_INFO_AT = 8, FIELD_NAMES = 9;

    // Completions are given out in pages of this many names.
    private static final int PAGE = 10;

    private static final BlockingQueue<Runnable> EVENTS = new LinkedBlockingQueue<>();
    private static final MVM HOST_MVM = new MVM();
    private static volatile Thread sThread;
    private static volatile boolean sQuit;
    private static boolean sDesktop;

    // Each path folder with the functions read from it.
    private static final Map<File, List<String>> PATH = Collections.synchronizedMap(new LinkedHashMap<>());
    private static final Map<String, Object> VARIABLES = new ConcurrentHashMap<>();

    private static final class Held
    {
        final int type;
        final int[] dims;
        final Object data;

        Held(int type, int[] dims, Object data)
        {
            this.type = type;
            this.dims = dims;
            this.data = data;
        }
    }

    private static final Map<Long, Held> ARRAYS = new ConcurrentHashMap<>();
    private static final AtomicLong LAST_REF = new AtomicLong();

    private static final Map<Integer, Consumer<CallbackData>> CALLBACKS = new ConcurrentHashMap<>();
    private static final Map<Integer, Consumer<Object>> HANDLERS = new ConcurrentHashMap<>();
    private static final Map<List<Integer>, EventServer> UDD_CALLBACKS = new ConcurrentHashMap<>();

    // The host's state that the session calls change.
    public static volatile boolean windowsEnabled = true, splashShown = true;
    public static volatile int distributorWaits;
    private static Writer sOut, sErr;
    private static long sTic;

    private Host()
    {
    }

    /**
     * Starts the host once: loads its native side, sets what Matlab reads and starts the host
     * thread. desktop is the host's start option for its desktop.
     */
    public static synchronized void start(String root, boolean desktop)
    {
        if (sThread != null) {
            return;
        }
        System.setProperty("jmi.root", root);
        System.setProperty("jmi.standalone", "false");
        sDesktop = desktop;
        System.loadLibrary("nativejmi");
        sThread = new Thread(() -> MvmContext.runWithContext(HOST_MVM, Host::loop), "host main");
        sThread.setDaemon(true);
        sThread.start();
    }

    private static void loop()
    {
        try {
            while (!sQuit) {
                run(EVENTS.take());
            }
        } catch (InterruptedException e) {
            // quit
        }
    }

    private static void run(Runnable event)
    {
        try {
            event.run();
        } catch (RuntimeException | Error e) {
            write(sErr, System.err, e.toString());
        }
    }

    public static void quit()
    {
        sQuit = true;
        sThread.interrupt();
    }

    public static void addPath(File folder)
    {
        PATH.put(folder.getAbsoluteFile(), functions(folder));
    }

    public static void setVariable(String name, Object value)
    {
        VARIABLES.put(name, value);
    }

    /**
     * A new array of the host, made from a Java value: a numeric or logical array (byte[] is
     * uint8), a String (char), an Object[] (cell) or Maps of field values (struct); dims default
     * to 1xN.
     */
    public static MLArrayRef newArray(Object data, int... dims)
    {
        return ref(data, dims, true);
    }

    public static int heldArrays()
    {
        return ARRAYS.size();
    }

    // The callback of the host that user events of this id go to.
    public static void registerCallback(int id, Consumer<CallbackData> callback)
    {
        CALLBACKS.put(id, callback);
    }

    // The host's handler of the Java-created events (createMatlabEvent) of this type.
    public static void registerEventHandler(int type, Consumer<Object> handler)
    {
        HANDLERS.put(type, handler);
    }

    public static void addUddCallback(int bean, int event, EventServer callback)
    {
        UDD_CALLBACKS.put(List.of(bean, event), callback);
    }

    // Hands each UDD callback to the one the host registered for its bean and event.
    public static final EventServer EVENT_SERVER = (bean, beanIndex, eventIndex, format, data) -> {
        EventServer callback = UDD_CALLBACKS.get(List.of(beanIndex, eventIndex));
        if (callback != null) {
            callback.executeCallback(bean, beanIndex, eventIndex, format, data);
        }
    };

    /**
     * The host's beans by index. The host holds them weakly: a bean's finalize notifier lives as
     * long as the bean, and tells the host when it is gone.
     */
    public static final class Beans implements MatlabBeanInterface
    {
        private final Map<Integer, WeakReference<Object>> fBeans = new ConcurrentHashMap<>();
        private final Map<Object, Object> fNotifiers = Collections.synchronizedMap(new WeakHashMap<>());
        private final Map<List<Integer>, PropertyChangeListener> fListeners = new ConcurrentHashMap<>();
        private int fLast = -1;

        public synchronized int register(Object bean)
        {
            fLast++;
            fBeans.put(fLast, new WeakReference<>(bean));
            try {
                Class<?> notifier = Class.forName("com.mathworks.jmi.bean.BeanFinalizeNotifier");
                Constructor<?> constructor = notifier.getDeclaredConstructor(int.class);
                constructor.setAccessible(true);
                fNotifiers.put(bean, constructor.newInstance(fLast));
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
            return fLast;
        }

        public boolean has(int index)
        {
            return fBeans.containsKey(index);
        }

        @Override
        public void addCallback(int bean, int event, EventCallback callback)
        {
            PropertyChangeListener listener = e -> callback.executeCallback(e, bean, event, e.getNewValue());
            fListeners.put(List.of(bean, event), listener);
            listen(bean, "addPropertyChangeListener", listener);
        }

        @Override
        public void removeCallback(int bean, int event)
        {
            PropertyChangeListener listener = fListeners.remove(List.of(bean, event));
            if (listener != null) {
                listen(bean, "removePropertyChangeListener", listener);
            }
        }

        private void listen(int index, String method, PropertyChangeListener listener)
        {
            Object bean = fBeans.get(index).get();
            try {
                bean.getClass().getMethod(method, PropertyChangeListener.class).invoke(bean, listener);
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException(e);
            }
        }
    }

    public static final Beans BEANS = new Beans();

    // ---- The host side of the native methods of NativeMatlab.

    static boolean isHostThread()
    {
        return Thread.currentThread() == sThread;
    }

    // The id of the host's one MCR, asked for in standalone mode.
    static long mcrId()
    {
        return 1;
    }

    static void postRunnable(boolean ui)
    {
        EVENTS.add(() -> call(NativeMatlab.class, "dispatchMTRequests", null, ui));
    }

    // Runs the queued host events now.
    static boolean processPendingEvents()
    {
        boolean ran = false;
        for (Runnable event = EVENTS.poll(); event != null; event = EVENTS.poll()) {
            run(event);
            ran = true;
        }
        return ran;
    }

    // The stand-in has no expose or system events.
    static boolean processSystemEvents()
    {
        return false;
    }

    // The JVM is in use; the desktop only when asked for at start.
    static boolean useJava(int subsystem)
    {
        final int desktopSubsystem = 6;
        return subsystem < desktopSubsystem || sDesktop;
    }

    static boolean desktopRequested()
    {
        return sDesktop;
    }

    // The row of Support's tables for the running machine.
    static int platformIndex()
    {
        String os = System.getProperty("os.name"), arch = System.getProperty("os.arch");
        if (os.startsWith("Windows")) {
            return arch.contains("64") ? 6 : 5;
        }
        if (os.startsWith("Mac")) {
            return 4;
        }
        return arch.startsWith("aarch64") || arch.startsWith("arm") ? 3 : 0;
    }

    static String version()
    {
        return VERSION;
    }

    static void waitForDistributorMessages()
    {
        distributorWaits++;
    }

    static void setWindowsEnabled(boolean enabled)
    {
        windowsEnabled = enabled;
    }

    // While set, the command window writes to these writers.
    static synchronized void setCommandWindowWriters(Writer out, Writer err)
    {
        sOut = out;
        sErr = err;
    }

    private static synchronized void write(Writer writer, PrintStream console, String line)
    {
        try {
            if (writer != null) {
                writer.write(line + System.lineSeparator());
                writer.flush();
                return;
            }
        } catch (IOException e) {
            // the console then
        }
        console.println(line);
    }

    static void aboutBox(long mcrId)
    {
        write(sOut, System.out, "Host stand-in, version " + VERSION + ", MCR " + mcrId);
    }

    static void hideSplashScreen()
    {
        splashShown = false;
    }

    static void tic()
    {
        sTic = System.nanoTime();
    }

    static void toc(String label)
    {
        write(sOut, System.out, label + ": elapsed time is " + (System.nanoTime() - sTic) / 1e9 + " seconds.");
    }

    /**
     * Type 0: a bean is gone; a type with a callback: a callback for the host's callback of that
     * id; any other type: a Java-created event for the host's handler of that type.
     */
    static boolean postUserEvent(int type, long handle)
    {
        if (sQuit) {
            return false;
        }
        EVENTS.add(() -> {
            if (type == 0) {
                CallbackData data = (CallbackData) MatlabCallbackInterface.getEventData((int) handle);
                BEANS.fBeans.remove(data.getBeanIndex());
            } else if (CALLBACKS.containsKey(type)) {
                CallbackData data = MatlabCallbackInterface.getCallbackData((int) handle);
                if (data != null) {
                    CALLBACKS.get(type).accept(data);
                }
            } else {
                Object event = MatlabCallbackInterface.getEventData((int) handle);
                Consumer<Object> handler = HANDLERS.get(type);
                if (handler != null && event != null) {
                    handler.accept(event);
                }
            }
        });
        return true;
    }

    static void releaseDir(String dir)
    {
        PATH.remove(new File(dir));
    }

    // Handled at once, on the caller's thread.
    static void postMessage(Object msg)
    {
        ((MWMessage) msg).addObject("result", sendMessage(msg));
    }

    static Object sendMessage(Object msg)
    {
        MWMessage m = (MWMessage) msg;
        switch (m.getCode()) {
            case REF_CMD:
                return refCommand(m);
            case TAB_COMPLETIONS:
                return completions((String) m.findData("string"), (Integer) m.findData("value"),
                                   (Integer) m.findData("offset"));
            case FS_CHANGE:
                PATH.computeIfPresent(new File((String) m.findData("string")), (dir, old) -> functions(dir));
                return null;
            default:
                throw new IllegalArgumentException("Unknown message " + m.getCode());
        }
    }

    // ---- Path folders and completion.

    private static List<String> functions(File folder)
    {
        List<String> names = new ArrayList<>();
        String[] files = folder.list((dir, name) -> name.endsWith(".m"));
        if (files != null) {
            for (String file : files) {
                names.add(file.substring(0, file.length() - 2));
            }
        }
        return names;
    }

    // One page, from offset, of the sorted names that start with the word before the caret.
    private static String[] completions(String text, int caret, int offset)
    {
        if (caret < 0 || caret > text.length()) {
            throw new IllegalArgumentException("Caret " + caret + " is outside \"" + text + "\"");
        }
        int start = caret;
        while (start > 0 && (Character.isLetterOrDigit(text.charAt(start - 1)) || text.charAt(start - 1) == '_')) {
            start--;
        }
        String word = text.substring(start, caret);
        TreeSet<String> names = new TreeSet<>(VARIABLES.keySet());
        synchronized (PATH) {
            PATH.values().forEach(names::addAll);
        }
        return names.stream().filter(n -> n.startsWith(word)).skip(offset).limit(PAGE).toArray(String[]::new);
    }

    // ---- Arrays.

    private static final Map<Class<?>, Integer> NUMERIC_TYPES = Map.of(boolean[].class, 3, double[].class, 6,
        float[].class, 7, byte[].class, 9, short[].class, 10, int[].class, 12, long[].class, 14);

    private static int typeOf(Object data)
    {
        if (data instanceof String) {
            return 4;
        }
        if (data instanceof Map[]) {
            return STRUCT;
        }
        if (data instanceof Object[]) {
            return CELL;
        }
        return NUMERIC_TYPES.get(data.getClass());
    }

    // A ref made as the host's native side makes it; only held arrays give their data.
    private static MLArrayRef ref(Object data, int[] dims, boolean held)
    {
        if (data == null) {
            return null;
        }
        if (data instanceof Map) {
            data = new Map[] {(Map<?, ?>) data};
        }
        if (dims.length == 0) {
            dims = new int[] {1, data instanceof String ? ((String) data).length() : Array.getLength(data)};
        }
        int type = typeOf(data);
        long id = 0;
        if (held) {
            id = LAST_REF.incrementAndGet();
            ARRAYS.put(id, new Held(type, dims, data));
        }
        String create = isHostThread() ? "createMLArrayRef" : "createMLArrayRefInNonMatlabThread";
        return (MLArrayRef) call(MLArrayRef.class, create, null, id, dims, type, 0);
    }

    private static Object refCommand(MWMessage m)
    {
        MLArrayRef ref = (MLArrayRef) m.findData("arguments");
        long id = (Long) call(MLArrayRef.class, "getRef", ref);
        Held a = ARRAYS.get(id);
        int cmd = (Integer) m.findData("cmd");
        Integer index = (Integer) m.findData("value");
        switch (cmd) {
            case DISPOSE:
                ARRAYS.remove(id);
                return null;
            case GET_DATA:
                if (a.type == CELL || a.type == STRUCT) {
                    return null;
                }
                if (a.data instanceof String) {
                    return a.data;
                }
                Object copy = Array.newInstance(a.data.getClass().getComponentType(), Array.getLength(a.data));
                System.arraycopy(a.data, 0, copy, 0, Array.getLength(a.data));
                return copy;
            case CELL_AT:
            case CELL_INFO_AT:
                return ref(((Object[]) a.data)[index], new int[0], cmd == CELL_AT);
            case IS_CELL_STR:
                for (Object cell : (Object[]) a.data) {
                    if (!(cell instanceof String)) {
                        return false;
                    }
                }
                return true;
            case FIELD_AT:
            case FIELD_INFO_AT:
                Object field = ((Map<?, ?>[]) a.data)[index].get(m.findData("string"));
                return ref(field, new int[0], cmd == FIELD_AT);
            case FIELD_NAMES:
                return ((Map<?, ?>[]) a.data)[0].keySet().toArray(new String[0]);
            default:
                return pixels(a, cmd == CONVERT_CDATA);
        }
    }

    /**
     * An MxNx3 array of doubles from 0 to 1 or of uint8 as M*N ARGB pixels, row by row. A NaN in
     * CData leaves its pixel transparent.
     */
    private static int[] pixels(Held a, boolean cdata)
    {
        int m = a.dims[0], n = a.dims[1];
        int[] pixels = new int[m * n];
        for (int row = 0; row < m; row++) {
            for (int col = 0; col < n; col++) {
                int argb = 0xFF;
                boolean transparent = false;
                for (int k = 0; k < 3; k++) {
                    int i = row + col * m + k * m * n;
                    if (a.data instanceof byte[]) {
                        argb = argb << 8 | ((byte[]) a.data)[i] & 0xFF;
                    } else {
                        double v = ((double[]) a.data)[i];
                        transparent |= cdata && Double.isNaN(v);
                        argb = argb << 8 | (int) Math.round(Math.max(0, Math.min(1, v)) * 255);
                    }
                }
                pixels[row * n + col] = transparent ? argb & 0xFFFFFF : argb;
            }
        }
        return pixels;
    }

    // Calls a private method of the library, as the host's native side would.
    private static Object call(Class<?> type, String name, Object target, Object... args)
    {
        for (Method m : type.getDeclaredMethods()) {
            if (m.getName().equals(name)) {
                try {
                    m.setAccessible(true);
                    return m.invoke(target, args);
                } catch (InvocationTargetException e) {
                    throw new IllegalStateException(e.getCause());
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        throw new IllegalArgumentException(name);
    }

    /**
     * The start: the host on the path folder given in args[0], the library's startup calls, then
     * the completions of each further argument; then the host quits.
     */
    public static void main(String[] args) throws Exception
    {
        start(System.getProperty("user.dir"), false);
        addPath(new File(args[0]));
        LmgrWebHeartbeats.getWebLicenses();
        System.out.println("Host version: " + NativeMatlab.GetMatlabVersion());
        System.out.println("Platform: " + Support.computer() + " " + Support.arch() + " " + Support.mexExtension());
        TabCompletionImpl completion = new TabCompletionImpl();
        for (int i = 1; i < args.length; i++) {
            TabCompletionResults result = completion.getCompletions(args[i]).get();
            System.out.println("Completions of \"" + args[i] + "\": " + result.getStatus() + " " + result.getCompletions());
        }
        quit();
        System.exit(0);
    }
}
