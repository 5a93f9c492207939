package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.rms.RecordStore;

/**
 * Shared helpers: the latched key mask, the pause and hidden flags, 16.16 fixed-point math (65536
 * is 1.0, pi is 205887), random numbers, resources and record stores.
 */
public final class GameInput {

    /**
     * One bit per key (RaceCanvas.mapKeyCode), set by RaceCanvas.keyPressed and cleared only by
     * code, so a press stays seen until a screen consumes it.
     */
    public static int heldKeys;
    public static boolean paused;
    public static boolean hidden;

    private static final long PI = 205887L;
    private static final Random random = new Random();

    public static final boolean wasPressed(int mask) {
        return (heldKeys & mask) != 0;
    }

    public static final void clearKeys() {
        heldKeys = 0;
    }

    /**
     * Drops the given bits from the mask, as a release of those keys.
     */
    public static final void releaseKey(int mask) {
        heldKeys &= ~mask;
    }

    public static final long fixedMul(long a, long b) {
        return a * b >> 16;
    }

    /**
     * Integer square root, so a 32.32 value gives its 16.16 root.
     */
    public static final long sqrt(long value) {
        if (value <= 0) {
            return 0;
        }
        long root = 0;
        long bit = 1L << 62;
        while (bit > value) {
            bit >>= 2;
        }
        while (bit != 0) {
            if (value >= root + bit) {
                value -= root + bit;
                root = (root >> 1) + bit;
            } else {
                root >>= 1;
            }
            bit >>= 2;
        }
        return root;
    }

    /**
     * Angle in 16.16 radians; folded into 0..pi/2, then a Taylor series to the ninth power.
     */
    public static final long sin(long angle) {
        angle %= 2 * PI;
        if (angle < 0) {
            angle += 2 * PI;
        }
        long sign = 1;
        if (angle > PI) {
            angle -= PI;
            sign = -1;
        }
        if (angle > PI / 2) {
            angle = PI - angle;
        }
        long square = angle * angle >> 16;
        long term = angle;
        long sum = angle;
        for (int k = 2; k <= 8; k += 2) {
            term = -(term * square >> 16) / (k * (k + 1));
            sum += term;
        }
        return sign * Math.min(sum, 65536L);
    }

    public static final long cos(long angle) {
        return sin(angle + PI / 2);
    }

    public static final long tan(long angle) {
        return (sin(angle) << 16) / cos(angle);
    }

    /**
     * Uniform over 0..n, both ends included.
     */
    public static final int randomInt(int n) {
        return random.nextInt(n + 1);
    }

    /**
     * The whole resource at the root of the jar, or null when it is missing. The name comes
     * without the leading '/'.
     */
    public static final byte[] loadResource(String name) {
        InputStream stream = GameInput.class.getResourceAsStream("/" + name);
        if (stream == null) {
            return null;
        }
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[1024];
            int read;
            while ((read = stream.read(chunk)) > 0) {
                buffer.write(chunk, 0, read);
            }
            return buffer.toByteArray();
        } catch (Exception e) {
            return null;
        } finally {
            try {
                stream.close();
            } catch (Exception e) {
            }
        }
    }

    public static final boolean hasRecord(String storeName) {
        String[] stores = RecordStore.listRecordStores();
        for (int i = 0; stores != null && i < stores.length; i++) {
            if (stores[i].equals(storeName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Record 1 of the store, or fallback when the store is missing or unreadable.
     */
    public static final byte[] readRecord(String storeName, byte[] fallback) {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(storeName, false);
            return store.getRecord(1);
        } catch (Exception e) {
            return fallback;
        } finally {
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Replaces the store, so the data is its only record, id 1.
     */
    public static final void writeRecord(String storeName, byte[] data) throws Exception {
        try {
            RecordStore.deleteRecordStore(storeName);
        } catch (Exception e) {
        }
        RecordStore store = RecordStore.openRecordStore(storeName, true);
        try {
            store.addRecord(data, 0, data.length);
        } finally {
            store.closeRecordStore();
        }
    }
}
