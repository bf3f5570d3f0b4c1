/*
 * Checks that the complexity guard returns a score for patterns it accepts and throws a
 * PatternSyntaxException, described as too complex, for deeply nested repetition.
 */
package com.google.re2j;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class RegexAstComplexityGuardTest {
    @Test
    public void acceptsASmallPatternAndRefusesOneTooComplex() {
        assertEquals(5L, RegexAstComplexityGuard.checkComplexity("abc"));
        assertEquals(10202L, RegexAstComplexityGuard.checkComplexity("(x{100}){100}"));
        PatternSyntaxException e = assertThrows(PatternSyntaxException.class,
            () -> RegexAstComplexityGuard.checkComplexity("((a{1000}){1000}){1000}"));
        assertEquals("regular expression is too complex", e.getDescription());
    }
}
