package app.codec;

public class Xoroshiro128Source {

    public static Object lock = new Object();
    public static boolean seeded;
    public static long cachedSeed = 2;
    public static long state0 = 7228910046887891860L;
    public static long state1 = -7405338521381824683L;

    public static long rotl(long value, int shift) {
        return (value << shift) | (value >> (64 - shift));
    }

    public static long nextLong() {
        long s0 = state0;
        long s1 = state1;
        long result = s0 + s1;
        s1 ^= s0;
        state0 = rotl(s0, 55) ^ s1 ^ (s1 << 14);
        state1 = rotl(s1, 36);
        return result;
    }

    static public int nextInt() {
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

    // The names the callers use for nextInt(); seed is read as a field, after the state above is set
    public static int getSeed() { return nextInt(); }
    public static int keySeed() { return nextInt(); }
    public static int nextKey() { return nextInt(); }
    public static int seed = nextInt();
}
