/*
 * Checks that find upper-cases the code after /s/ and leaves out a trailing full stop or closing
 * parenthesis.
 */
package app.evravik.domain.usecase

import org.junit.Assert.assertEquals
import org.junit.Test

/** A post's code found in pasted text. */
class PostCodesTest {
    @Test fun aLinkEndingASentenceStillGivesItsCode() {
        assertEquals("ABCD2345", PostCodes.find("Look at my stone: https://stones.example/s/abcd2345."))
        assertEquals("ABCD2345", PostCodes.find("(see https://stones.example/s/ABCD2345)"))
    }
}
