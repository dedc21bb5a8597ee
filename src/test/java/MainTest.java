/*
 * Captures what Main.main prints to standard output and compares it, with trailing whitespace
 * removed, against one fixed line of twenty values.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import org.junit.jupiter.api.Test;

class MainTest {

    @Test
    void printsEachValueOfTheRangeOnce() {
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer, true));
        try {
            Main.main(new String[0]);
        } finally {
            // Restored in finally so that later tests print to the real console even if main
            // throws.
            System.setOut(out);
        }
        assertEquals("  -1  -8  -5  -9 -10  -3   3   4   7   6   8   1  -6   5   0  -2  -4  -7   2   9",
                buffer.toString().stripTrailing());
    }
}
