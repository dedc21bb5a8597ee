/*
 * Generates non-repeating pseudorandom integers in a half-open range by passing a counter through
 * a keyed permutation of the residues modulo a prime at or above the span. setLimitsAndSeed picks
 * the prime and the keys a, b and c, and resets the counter. nextInt and nextLong then apply
 * maxIterations rounds of ((a*x+b) mod prime)^c mod prime to the counter and skip results at or
 * past the span. While maxIterations is unchanged, the first span draws after a reset cover each
 * value once.
 */
package edu.evnerio.netlab;

import java.math.BigInteger;
import java.util.StringJoiner;

public final class UniqueRandom {

    //real limit = 9223372036854775807
    //minus 24 = 9223372036854775783
    public static final long maxLimit = Long.MAX_VALUE-24;

    //Generate values in [lowerLimit, upperLimit) range
    private long lowerLimit;
    private long upperLimit;

    //real limit for state values
    private long limit;

    /**
     * state counts every counter value consumed, including those skipped for landing at or above
     * limit.
     */
    private long seed, prime, a, b, c, state;

    private int maxIterations;

    public UniqueRandom(final long lowerLimit, final long upperLimit) {
        this(lowerLimit, upperLimit, System.currentTimeMillis());
    }

    /**
     * Each value is produced by iterating
     * X = ((A*X+B) modulo prime)^C modulo prime
     * starting from the internal state counter.
     *
     * @param lowerLimit lowest value produced (inclusive)
     * @param upperLimit upper bound of the produced values (exclusive)
     * @param seed seed used to derive the sequence parameters
     */
    public UniqueRandom(final long lowerLimit, final long upperLimit, final long seed) {

        setLimitsAndSeed(lowerLimit, upperLimit, seed);
    }

    public void setLimitsAndSeed(final long lowerLimit, final long upperLimit, final long seed) {
        if (lowerLimit >= upperLimit)
            throw new IllegalArgumentException("Lower limit must be less than upper limit");

        // The subtraction can wrap: lowerLimit Long.MIN_VALUE with upperLimit 1 gives a negative
        // diff.
        long diff = upperLimit - lowerLimit;
        if (diff < 0 || diff > maxLimit)
            throw new IllegalArgumentException("The range supplied is too large");

        this.lowerLimit = lowerLimit;
        this.upperLimit = upperLimit;
        limit = diff;

        this.seed = seed;

        state = 0;

        maxIterations = 3;

        // prime is the smallest probable prime at or above limit, e.g. 23 for limit 20.
        prime = limit;
        while (!isPrime(prime))
            ++prime;

        //derive a and b from the seed, then pick c coprime to prime - 1

        long aMask1 = 0x34e95d3e7a29f36cL;
        long aMask2 = 0x278c1ad459ab4a7eL;
        // Masking to 62 bits keeps each part below 2^62, so their sum cannot overflow.
        long aLong1 = (seed ^ aMask1) & 0x3fffffffffffffffL;
        long aLong2 = (Long.rotateLeft(seed, 4) ^ aMask2) & 0x3fffffffffffffffL;
        // a lies in [prime/2, prime - 1], so it is never zero modulo prime and a*x+b permutes the
        // residues.
        a = prime / 2 + (aLong1 + aLong2) % (prime / 2);

        long bMask1 = 0x2a09273b259ae38bL;
        long bMask2 = 0x5b8619aa265d9d3aL;
        long bLong1 = (seed ^ bMask1) & 0x3fffffffffffffffL;
        long bLong2 = (Long.rotateRight(seed, 2) ^ bMask2) & 0x3fffffffffffffffL;
        b = (bLong1 + bLong2) % prime;

        // c is the smallest value from 3 up that is coprime to prime - 1, which makes x^c mod
        // prime a permutation; for prime 23, gcd(3, 22) = 1 gives c = 3.
        c = 3;
        while (c < prime) {
            if (gcd(c, prime - 1) == 1)
                break;
            ++c;
        }

        // For prime 2 or 3 nothing is found below prime, and c = 1 makes the power step the
        // identity.
        if (c >= prime)
            c = 1;

    }

    public synchronized int nextInt() {
        // upperLimit is exclusive, so Integer.MAX_VALUE + 1 is still accepted.
        if (lowerLimit < Integer.MIN_VALUE || upperLimit > Integer.MAX_VALUE + 1L)
            throw new IllegalStateException("The result does not fit into the 32-bit signed integer.");

        long temp;
        do {
            // Outputs at or above limit are skipped, e.g. limit 20 with prime 23 drops 20 to 22.
            // compute32's products fit a long only while limit, and so prime, fits an int.
            temp = limit > Integer.MAX_VALUE ? compute64(state++) : compute32(state++);
        } while (temp >= limit);

        return (int) (lowerLimit + temp);
    }

    public synchronized long nextLong() {
        long temp;
        do {
            // Switches to mul64-based arithmetic once either bound or the span leaves the int range.
            if (lowerLimit < Integer.MIN_VALUE || upperLimit > Integer.MAX_VALUE || limit > Integer.MAX_VALUE)
                temp = compute64(state++);
            else
                temp = compute32(state++);
        } while (temp >= limit);

        return lowerLimit + temp;
    }

    public String getStateInfo() {
        StringJoiner sj = new StringJoiner("; ", "{", "}");

        sj.add(String.format("Lower limit: %d", lowerLimit));
        sj.add(String.format("Upper limit: %d", upperLimit));
        sj.add(String.format("Limit: %d", limit));

        sj.add(String.format("Seed: %d", seed));
        sj.add(String.format("Prime: %d", prime));
        sj.add(String.format("A: %d", a));
        sj.add(String.format("B: %d", b));
        sj.add(String.format("C: %d", c));
        sj.add(String.format("State: %d", state));

        return sj.toString();
    }

    public int getMaxIterations() {
        return maxIterations;
    }

    /**
     * Has no range check, and setLimitsAndSeed resets it to 3. With 0 rounds each draw returns the
     * counter itself, so values come out in ascending order.
     */
    public void setMaxIterations(final int val) {
        maxIterations = val;
    }

    private long compute64(long val) {
        long r, temp;

        r = val;
        final int maxR = maxIterations;

        if (c == 0)
            return 1;
        for (int i = 0; i < maxR; ++i) {
            temp = mul64(a, r, prime);
            temp = add64(temp, b, prime);

            r = pow64(temp, c, prime);
        }
        return r;
    }

    private long compute32(final long val) {
        long r, temp;
        r = val;
        final int maxR = maxIterations;

        //defensive corner case
        if (c == 0)
            return 1;
        for (int i = 0; i < maxR; ++i) {
            // a and every later r are below prime, which fits an int here, so the product stays
            // within a long.
            temp = a * r;
            temp += b;
            temp %= prime;

            r = pow32(temp, c, prime);
        }

        return r;
    }

    /**
     * Square-and-multiply: for 2^5 mod 23, the set bits of 5 multiply in 2 and 16, giving 32 mod
     * 23 = 9.
     */
    private long pow32(long a, long b, long m) {
        long r = 1;

        while (b > 0) {
            if ((b & 1) != 0)
                r = (r * a) % m;

            b >>= 1;
            a = (a * a) % m;
        }

        return r;
    }

    private long pow64(long a, long b, long m) {
        long r = 1;

        while (b > 0) {
            if ((b & 1) != 0)
                r = mul64(r, a, m);

            b >>= 1;
            a = mul64(a, a, m);
        }

        return r;
    }

    /**
     * Builds the 128-bit product as reshi:reslo from four 32-bit partial products, then reduces
     * each piece modulo m.
     */
    private long mul64(long a, long b, long m) {
        //splits the factors into 32-bit halves to build the full 128-bit product

        final int shift = 32;
        final long mask = (1l << shift) - 1;

        long ahi = a >> shift;
        long bhi = b >> shift;
        long alo = a & mask;
        long blo = b & mask;

        long res = alo * blo;
        long reslo = res & mask;
        res >>>= shift;
        res += ahi * blo + alo * bhi;
        reslo |= (res & mask) << shift;
        res >>>= shift;
        res += ahi * bhi;

        long reshi = res;

        long temp, temp2;

        temp = 0;
        // A set top bit in reslo stands for 2^63, which is replaced by its residue (Long.MAX_VALUE
        // % m) + 1.
        if (reslo < 0) {
            reslo &= Long.MAX_VALUE;
            temp = 1 + Long.MAX_VALUE % m;
        }

        if (reshi == 0) {
            temp = add64(temp, reslo, m);
            res = temp;
        } else {
            // temp2 is congruent to 2^64 modulo m, so the high word contributes reshi * 2^64.
            temp2 = add64(Long.MAX_VALUE, Long.MAX_VALUE, m);
            temp2 += 2;

            res = mul64(reshi, temp2, m);

            res = add64(res, temp, m);
            res = add64(res, reslo, m);
        }

        return res;
    }

    /**
     * On overflow, the sign bit, worth 2^63, is cleared and replaced by 2^63 mod m; this repeats
     * until the sum is nonnegative.
     */
    private long add64(long a, long b, long m) {
        long res, temp;
        res = a + b;

        while (res < 0) {
            temp = 1 + Long.MAX_VALUE % m;
            res &= Long.MAX_VALUE;
            res += temp;
        }

        res %= m;
        return res;
    }

    private long gcd(long a, long b) {
        while (b != 0) {
            long t = b;
            b = a % b;
            a = t;
        }
        return a;
    }

    private boolean isPrime(final long n) {
        return BigInteger.valueOf(n).isProbablePrime(100);
    }
}
