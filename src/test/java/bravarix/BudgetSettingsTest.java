/*
 * Checks the limits read from system properties, in a JVM started with a token limit of 5 and a
 * step limit of 3 set through the alternate key. A comparison that exceeds either limit gives
 * null. `ComputationStepsSpec` reads the primary key before the alternate one and caps the value.
 */
package bravarix;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Runs in a JVM of its own, started with compare.innerlineMaxTokens=5 and the alternate
 * compare.innerLineMaxComputationSteps=3 (see pom.xml).
 */
class BudgetSettingsTest {
    @Test
    void tokenBudgetGivesNull() throws CancelledException {
        FileComparer plain = FileComparerTest.comparer(InnerMode.OFF, false, false, false);
        // The ten-word line has far more than 5 tokens, so compare gives up. "a b\n" has 4 tokens
        // (a, space, b, line break) and the lines are equal, so no fragments appear.
        assertEquals("null", FileComparerTest.compare(plain, List.of("one two three four five six seven eight nine ten\n"), List.of("one\n"), false));
        assertEquals("", FileComparerTest.compare(plain, List.of("a b\n"), List.of("a b\n"), false));
    }

    @Test
    void stepBudgetGivesNull() throws CancelledException {
        // "a b" against "c d" stays within the token limit but needs more than 3 steps.
        assertEquals("null", FileComparerTest.compare(FileComparerTest.comparer(InnerMode.OFF, false, false, false), List.of("a b"), List.of("c d"), false));
    }

    @Test
    void stepSettingPrefersItsKeyAndIsCapped() {
        // With no primary key set, the value 3 comes from the alternate key.
        assertEquals(3, new ComputationStepsSpec().get());
        try {
            System.setProperty("compare.innerlineMaxComputationSteps", "7");
            assertEquals(7, new ComputationStepsSpec().get());
            System.setProperty("compare.innerlineMaxComputationSteps", "200000000");
            // 200000000 exceeds the cap, so the value read is 100000000.
            assertEquals(100000000, new ComputationStepsSpec().get());
        }
        finally {
            // Clears the key in finally so that later tests in this JVM see only the alternate
            // value 3 again.
            System.clearProperty("compare.innerlineMaxComputationSteps");
        }
    }
}
