/*
 * Unit tests for Event's six factories, Event's equality and hash code, and Encoding's equality
 * and null check. Names ending in Default, VeryLow and Highest pick the priority; withCode
 * variants carry a code, while withPayload variants leave it null.
 */
package app.transport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class EventTest {

    @Test
    public void factoriesGiveTheirCodeAndPriority() {
        // Each pair checks the same priority with and without a code; payload "p" is fixed inside
        // assertEvent.
        assertEvent(Event.withCodeDefault(1, "p"), 1, Priority.DEFAULT);
        assertEvent(Event.withPayloadDefault("p"), null, Priority.DEFAULT);
        assertEvent(Event.withCodeVeryLow(2, "p"), 2, Priority.VERY_LOW);
        assertEvent(Event.withPayloadVeryLow("p"), null, Priority.VERY_LOW);
        assertEvent(Event.withCodeHighest(3, "p"), 3, Priority.HIGHEST);
        assertEvent(Event.withPayloadHighest("p"), null, Priority.HIGHEST);
        // A null payload is rejected with NullPointerException.
        assertThrows(NullPointerException.class, () -> Event.withPayloadDefault(null));
    }

    @Test
    public void equalValuesAreEqualWithOneHash() {
        // Two events built alike are equal and hash alike.
        assertEquals(Event.withPayloadHighest("p"), Event.withPayloadHighest("p"));
        assertEquals(Event.withPayloadHighest("p").hashCode(), Event.withPayloadHighest("p").hashCode());
        assertEquals(Event.withCodeVeryLow(2, "p").hashCode(), Event.withCodeVeryLow(2, "p").hashCode());
        // Having a code, the priority and the payload each take part in equality: changing any one
        // of them breaks it.
        assertNotEquals(Event.withCodeVeryLow(2, "p"), Event.withPayloadVeryLow("p"));
        assertNotEquals(Event.withCodeVeryLow(2, "p"), Event.withCodeHighest(2, "p"));
        assertNotEquals(Event.withCodeVeryLow(2, "p"), Event.withCodeVeryLow(2, "q"));
    }

    @Test
    public void encodingEqualsByNameAndRejectsANullName() {
        // Encoding.of and the constructor give equal values with equal hashes, compared by name.
        assertEquals(Encoding.of("proto"), new Encoding("proto"));
        assertEquals(Encoding.of("proto").hashCode(), new Encoding("proto").hashCode());
        assertNotEquals(Encoding.of("proto"), Encoding.of("json"));
        // A null name throws NullPointerException.
        assertThrows(NullPointerException.class, () -> Encoding.of(null));
    }

    private static void assertEvent(Event<String> event, Integer code, Priority priority) {
        // A null expected code means the event must carry no code; otherwise the boxed Integer
        // codes are compared with equals.
        if (code == null) {
            assertNull(event.getCode());
        } else {
            assertEquals(code, event.getCode());
        }
        assertEquals("p", event.getPayload());
        assertEquals(priority, event.getPriority());
    }
}
