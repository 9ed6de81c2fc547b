package app.codec;

public class XorShift128Source {

    public static Object lock = new Object();
    public static boolean seeded;
    public static long cachedSeed = 2;
    public static long state1 = 1179897984154125547L;
    public static long state0 = -4522278695505314539L;

    static public int getSeed() {
        // Advance the generator ten times once and cache the last value
        if (seeded == false) {
            synchronized (lock) {
                if (seeded == false) {
                    for (long i = 0; i < 10; i++) {
                        cachedSeed = nextLong();
                    }
                    seeded = true;
                }
            }
        }

        return (int) cachedSeed;
    }

    public static long nextLong() {
        long s1 = state0;
        long s0 = state1;
        long result = s0 + s1;
        state0 = s0;
        s1 ^= s1 << 23;
        state1 = ( s1 ^ s0 ^ ( s1 >> 18 ) ^ ( s0 >> 5 ));
        return result;
    }

    // The names the callers use for getSeed(); seed is read as a field, after the state above is set
    public static int getRandomValue() { return getSeed(); }
    public static int keySeed() { return getSeed(); }
    public static int nextKey() { return getSeed(); }
    public static int seed = getSeed();
}
