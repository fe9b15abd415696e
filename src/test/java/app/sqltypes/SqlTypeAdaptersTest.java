/*
 * Checks the Gson type adapter factories in SqlTypeAdapters for java.sql Date, Time and Timestamp.
 * Each value written to JSON must read back equal, JSON null must map to and from null, and text
 * that does not parse must surface as JsonSyntaxException. One Gson instance with all three
 * factories registered is shared by both tests.
 */
package app.sqltypes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;

import org.junit.Test;

public class SqlTypeAdaptersTest {
    private final Gson gson = new GsonBuilder()
            .registerTypeAdapterFactory(SqlTypeAdapters.dateFactory)
            .registerTypeAdapterFactory(SqlTypeAdapters.timeFactory)
            .registerTypeAdapterFactory(SqlTypeAdapters.timestampFactory)
            .create();

    @Test
    public void writesAndReadsBackSqlTypes() {
        Date date = Date.valueOf("2024-01-05");
        Time time = Time.valueOf("13:45:30");
        Timestamp timestamp = Timestamp.valueOf("2024-01-05 13:45:30");

        // Equality after the round trip means the written form keeps every field the type
        // compares. For Timestamp that includes the nanoseconds, which are zero here.
        assertEquals(date, gson.fromJson(gson.toJson(date), Date.class));
        assertEquals(time, gson.fromJson(gson.toJson(time), Time.class));
        assertEquals(timestamp, gson.fromJson(gson.toJson(timestamp), Timestamp.class));
        // Writing a null with an explicit type gives the JSON literal null rather than throwing.
        assertEquals("null", gson.toJson(null, Date.class));
        assertNull(gson.fromJson("null", Time.class));
    }

    @Test
    public void rejectsMalformedText() {
        assertThrows(JsonSyntaxException.class, () -> gson.fromJson("\"not a date\"", Date.class));
        // A time string with out-of-range fields and no seconds must also fail instead of
        // producing some Time.
        assertThrows(JsonSyntaxException.class, () -> gson.fromJson("\"25:99\"", Time.class));
    }
}
