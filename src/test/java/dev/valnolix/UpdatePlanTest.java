/*
 * Checks that an UpdatePlan confirmation token matches case-insensitively, works once, expires at
 * five minutes and is spent by a wrong attempt.
 */
package dev.valnolix;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Duration;
import java.time.Instant;
import java.util.Locale;

import org.junit.jupiter.api.Test;

class UpdatePlanTest {
    @Test
    void confirmationTokenIsSingleUseAndExpiresAfterFiveMinutes() {
        UpdatePlan plan = UpdatePlan.from(new Report());
        Instant now = Instant.now();
        String token = plan.issueConfirmation(now).token();
        assertTrue(plan.consumeConfirmation(token.toLowerCase(Locale.ROOT), now.plus(Duration.ofMinutes(4))));
        assertFalse(plan.consumeConfirmation(token, now));
        token = plan.issueConfirmation(now).token();
        // Use at exactly five minutes must fail, so the window does not include its end.
        assertFalse(plan.consumeConfirmation(token, now.plus(Duration.ofMinutes(5))));
        token = plan.issueConfirmation(now).token();
        // The test expects a wrong attempt to cancel the pending token, so the correct one is
        // refused next.
        assertFalse(plan.consumeConfirmation("WRONG", now));
        assertFalse(plan.consumeConfirmation(token, now));
    }
}
