/*
 * Checks BookingChecker.isValidIdCard on 18-character ID numbers. It accepts those whose check
 * character matches, with upper or lower case X, and whose birth date is real and already past. It
 * refuses a wrong check digit, an impossible or future date, a wrong length, a stray letter, empty
 * text and null.
 */
package com.taltalia.everyday;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.taltalia.everyday.util.BookingChecker;

import org.junit.Test;

public class BookingCheckerTest {

    @Test
    public void idCardNeedsEighteenCharactersARealBirthDateAndItsCheckCharacter() {
        BookingChecker checker = new BookingChecker();
        assertTrue(checker.isValidIdCard("11010519491231002X"));
        assertTrue(checker.isValidIdCard("11010519491231002x"));
        // 2000 is a leap year, so 29 February passes here.
        assertTrue(checker.isValidIdCard("440304200002290014"));
        assertFalse(checker.isValidIdCard("110101199001011234"));  // check digit is 7
        assertFalse(checker.isValidIdCard("110101200102290015"));  // no 29 February in 2001
        assertFalse(checker.isValidIdCard("110101299001011235"));  // born in the future
        assertFalse(checker.isValidIdCard("1101011990010112"));
        assertFalse(checker.isValidIdCard("11010119900101123X7"));
        assertFalse(checker.isValidIdCard("1101011990010A1237"));
        assertFalse(checker.isValidIdCard(""));
        assertFalse(checker.isValidIdCard(null));
    }
}
