/*
 * Tests UniqueRandom as a seeded permutation of the half-open range [lower, upper): each value
 * appears exactly once, and the same seed gives the same order. Other tests show the order depends
 * only on the offset from lower and the span width, so moving the range past the int limits only
 * shifts the output. The widest span is checked against the formula, rebuilt from the prime and
 * constants that getStateInfo reports. Further tests cover argument checks, restarting the
 * sequence, changing the round count and the text of the state report.
 */
package edu.evnerio.netlab;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigInteger;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.LongStream;
import org.junit.jupiter.api.Test;

class UniqueRandomTest {

    private static long[] draw(UniqueRandom r, int count) {
        return LongStream.generate(r::nextLong).limit(count).toArray();
    }

    private static long[] shift(long[] values, long by) {
        return LongStream.of(values).map(v -> v + by).toArray();
    }

    /**
     * Sorting and comparing against lower up to lower plus length minus one catches repeats and
     * gaps at once. For example, 100 values from lower -50 must sort to exactly -50 through 49.
     */
    private static void assertEachValueOnce(long lower, long[] values) {
        long[] sorted = values.clone();
        Arrays.sort(sorted);
        assertArrayEquals(LongStream.range(lower, lower + values.length).toArray(), sorted);
    }

    @Test
    void nextIntGivesEachValueOnceInTheSameOrderForTheSameSeed() {
        UniqueRandom r = new UniqueRandom(-50, 50, 5);
        long[] first = LongStream.generate(r::nextInt).limit(100).toArray();
        assertEachValueOnce(-50, first);
        assertArrayEquals(first, draw(new UniqueRandom(-50, 50, 5), 100));

        // nextInt throws once the span reaches a value outside the int range, at either end.
        assertThrows(IllegalStateException.class, new UniqueRandom(0, Integer.MAX_VALUE + 2L, 5)::nextInt);
        assertThrows(IllegalStateException.class, new UniqueRandom(Integer.MIN_VALUE - 1L, 0, 5)::nextInt);
    }

    @Test
    void nextLongPastTheIntRangeMatchesTheSameSpanInsideIt() {
        // Base 2^40 puts every value outside the int range. With the same seed and width, the
        // output must equal the span starting at 0, shifted by base.
        long base = 1L << 40;
        long[] outside = draw(new UniqueRandom(base, base + 1000, 11), 1000);
        assertEachValueOnce(base, outside);
        long[] inside = draw(new UniqueRandom(0, 1000, 11), 1000);
        assertArrayEquals(inside, shift(outside, -base));
    }

    @Test
    void spansAsWideAsTheIntRangeMatchTheSameSpansPastIt() {
        long base = 1L << 40;
        // An exclusive upper of Integer.MAX_VALUE + 1 gives a width of 2^32. Adding
        // Integer.MIN_VALUE - base maps the far span onto the int range.
        UniqueRandom whole = new UniqueRandom(Integer.MIN_VALUE, Integer.MAX_VALUE + 1L, 42);
        long[] ints = LongStream.generate(whole::nextInt).limit(1000).toArray();
        long[] outside = draw(new UniqueRandom(base, base + (1L << 32), 42), 1000);
        assertArrayEquals(shift(outside, Integer.MIN_VALUE - base), ints);

        // The width 2^32 - 1 is checked in the same way.
        long[] longs = draw(new UniqueRandom(Integer.MIN_VALUE, Integer.MAX_VALUE, 42), 1000);
        outside = draw(new UniqueRandom(base, base + (1L << 32) - 1, 42), 1000);
        assertArrayEquals(shift(outside, Integer.MIN_VALUE - base), longs);
    }

    @Test
    void nextLongOnTheWidestSpanFollowsTheFormulaExactly() {
        // BigInteger applies x -> ((x*a + b) mod p)^c mod p, repeated getMaxIterations times,
        // without overflow. The value for call index 0 to 199 must equal that call's nextLong.
        UniqueRandom r = new UniqueRandom(0, UniqueRandom.maxLimit, 13);
        Matcher m = Pattern.compile("Prime: (\\d+); A: (\\d+); B: (\\d+); C: (\\d+)").matcher(r.getStateInfo());
        assertTrue(m.find());
        BigInteger p = new BigInteger(m.group(1)), a = new BigInteger(m.group(2)), b = new BigInteger(m.group(3));
        BigInteger c = new BigInteger(m.group(4));
        for (long state = 0; state < 200; ++state) {
            BigInteger x = BigInteger.valueOf(state);
            for (int round = 0; round < r.getMaxIterations(); ++round)
                x = x.multiply(a).add(b).mod(p).modPow(c, p);
            assertEquals(x.longValueExact(), r.nextLong());
        }
    }

    @Test
    void badRangesAreRefusedAndResetStartsTheSequenceAgain() {
        // Refused ranges are an empty range, a reversed range, a width above maxLimit and a span
        // whose width does not fit in a long.
        assertThrows(IllegalArgumentException.class, () -> new UniqueRandom(5, 5, 1));
        assertThrows(IllegalArgumentException.class, () -> new UniqueRandom(6, 5, 1));
        assertThrows(IllegalArgumentException.class, () -> new UniqueRandom(0, UniqueRandom.maxLimit + 1, 1));
        assertThrows(IllegalArgumentException.class, () -> new UniqueRandom(Long.MIN_VALUE, 1, 1));

        UniqueRandom r = new UniqueRandom(0, 30, 3);
        long[] first = draw(r, 10);
        // Setting the same limits and seed again restarts the sequence from its first value.
        r.setLimitsAndSeed(0, 30, 3);
        assertArrayEquals(first, draw(r, 10));
    }

    @Test
    void otherRoundCountsChangeTheOrderAndKeepEachValueOnce() {
        long[] rounds3 = draw(new UniqueRandom(0, 100, 9), 100);
        UniqueRandom r = new UniqueRandom(0, 100, 9);
        // With five rounds the result must still be a permutation of 0 to 99, but in a different
        // order.
        r.setMaxIterations(5);
        long[] rounds5 = draw(r, 100);
        assertEachValueOnce(0, rounds5);
        assertFalse(Arrays.equals(rounds3, rounds5));
    }

    @Test
    void stateInfoNamesLimitsSeedPrimeAndState() {
        UniqueRandom r = new UniqueRandom(-10, 10, -2019);
        // After three draws the report shows State: 3, so the state counts values drawn.
        draw(r, 3);
        String info = r.getStateInfo();
        for (String part : new String[] {"Lower limit: -10", "Upper limit: 10", "Limit: 20", "Seed: -2019",
                "Prime: 23", "State: 3"})
            assertTrue(info.contains(part), info);
    }
}
