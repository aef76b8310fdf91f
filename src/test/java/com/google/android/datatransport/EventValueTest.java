/*
 * Checks that EventValue returns the code, payload and priority it was built with, and that equals
 * and hashCode agree with the events Event.ofData returns, so either kind can serve as a key in
 * the same map. Also checks the order of the constructor's null checks.
 */
package com.google.android.datatransport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class EventValueTest {
    @Test
    public void holdsItsFieldsAndEqualsAnyEventWithTheSame() {
        EventValue event = new EventValue(7, "payload", Priority.DEFAULT);
        assertEquals(Integer.valueOf(7), event.getCode());
        assertEquals("payload", event.getPayload());
        assertSame(Priority.DEFAULT, event.getPriority());

        Event<String> library = Event.ofData(7, "payload");
        assertEquals(event, library);
        assertEquals(library.hashCode(), event.hashCode());
        // ofData without a code equals an EventValue whose code is null.
        assertEquals(new EventValue(null, "payload", Priority.DEFAULT), Event.ofData("payload"));
        assertNotEquals(event, new EventValue(8, "payload", Priority.DEFAULT));
        assertNotEquals(event, new EventValue(7, "payload", Priority.HIGHEST));
    }

    @Test
    public void refusesNullPayloadBeforeNullPriority() {
        // Payload and priority are both null here, and the payload message wins, so payload is
        // checked first.
        assertEquals("Null payload",
                assertThrows(NullPointerException.class, () -> new EventValue(1, null, null)).getMessage());
        assertEquals("Null priority",
                assertThrows(NullPointerException.class, () -> new EventValue(1, "p", null)).getMessage());
    }
}
