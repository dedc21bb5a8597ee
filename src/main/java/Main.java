/*
 * Prints each value of [-10, 10) once, in an order fixed by seed -2019, on one line.
 */
import edu.evnerio.netlab.UniqueRandom;

public class Main {
    public static void main(String[] args) {
        long lowerLimit = -10;
        long upperLimit = 10;
        // The span is 20, equal to the draw count.
        long size = upperLimit - lowerLimit;
        long seed = -2019;
        UniqueRandom r = new UniqueRandom(lowerLimit, upperLimit, seed);
        for (long i = 0; i < size; ++i) {
            int n = r.nextInt();
            System.out.format("%4d", n);
        }
        System.out.println();
    }
}
