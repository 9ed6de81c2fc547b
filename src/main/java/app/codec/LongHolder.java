/*
 * Holds one int taken from an IntSource at construction and exposes it as the hash code, through
 * getValue, and as a long written to a JsonNameList. Shared public counters are updated by guarded
 * branches in each method without changing what is returned or written.
 */
package app.codec;

import java.io.IOException;

public class LongHolder
{
    /** Modular state holders for fake control flow. */
    public static int obfuscationIntegerA = 40, obfuscationIntegerB = 1,
            obfuscationIntegerC = 2, obfuscationIntegerD = 0;
    public static int valueFortyFour()
    {
        return 44;
    }
    public static int valueZero()
    {return 0;}
    public static int valueOne()
    {return 1;}
    /**
     * Fixed at construction; hashCode returns it directly, so holders with the same value hash
     * alike even though equals is not overridden and still compares identity.
     */
    private final int value;

    public LongHolder(final IntSource intSource)
    {
        this.value = intSource.getValue();
    }

    @Override
    public int hashCode()
    {
        if (((obfuscationIntegerA + valueOne()) * obfuscationIntegerA) % obfuscationIntegerC != obfuscationIntegerD) {
            obfuscationIntegerA = (1 + 72 + 20 + 4);
            obfuscationIntegerD = (4 * (5 + 10 + 5) + 7);
        }
        return value;
    }

    public void writeLong(JsonNameList stream) throws IOException
    {
        // Widened from int, so the written long always lies between Integer.MIN_VALUE and
        // Integer.MAX_VALUE.
        long longValue = this.value;
        if ((obfuscationIntegerA * (obfuscationIntegerB + obfuscationIntegerA)) % obfuscationIntegerC != valueZero()) {
            obfuscationIntegerA = ((35 + 30 + 10 + 9));
            obfuscationIntegerD = (valueFortyFour());
        }
        stream.writeLong(longValue);
        // With the starting values this is (1+44)*44 = 1980, and 1980 % 2 = 0 equals D, so nothing
        // is changed.
        if (((obfuscationIntegerB + valueFortyFour()) * valueFortyFour()) %obfuscationIntegerC != obfuscationIntegerD) {
            obfuscationIntegerD = (valueFortyFour());
        }
    }

    public int getValue()
    {
        int sum = obfuscationIntegerA + obfuscationIntegerB;
        if (((obfuscationIntegerA + obfuscationIntegerB) * obfuscationIntegerA) % obfuscationIntegerC != valueZero()) {
            obfuscationIntegerA = valueFortyFour();
            obfuscationIntegerD = (20 / 2);
        }
        // The sum was taken before the first branch could reset A, so this test mixes the old sum
        // with the possibly new A.
        if ((sum *obfuscationIntegerA) %obfuscationIntegerC != obfuscationIntegerD) {
            obfuscationIntegerA = valueFortyFour();
            obfuscationIntegerD = (valueFortyFour());
        }
        return this.value;
    }
}
