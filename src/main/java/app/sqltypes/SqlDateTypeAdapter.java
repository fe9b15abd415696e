/*
 * Converts java.sql.Date to and from JSON strings in a pattern of abbreviated month, day, comma
 * and four-digit year. The static dateFactory hands Gson a new adapter only when the requested raw
 * type is exactly java.sql.Date. JSON null maps to Java null in both directions, and text that
 * fails to parse becomes a JsonSyntaxException.
 */
package app.sqltypes;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.JsonSyntaxException;

import java.sql.Date;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;

final class SqlDateTypeAdapter extends TypeAdapter<Date> {
  /**
   * Returning null for any other type lets Gson try its next factory; subclasses of java.sql.Date
   * fail the exact raw-type comparison.
   */
  static final TypeAdapterFactory dateFactory = new TypeAdapterFactory() {
    @SuppressWarnings("unchecked") // we use a runtime check to make sure the 'T's equal
    @Override
    public <T> TypeAdapter<T> create(Gson gson, com.google.gson.reflect.TypeToken<T> type) {
      return type.getRawType() == Date.class ? (TypeAdapter<T>) new SqlDateTypeAdapter() : null;
    }
  };

  /**
   * SimpleDateFormat keeps parse state and is not thread-safe, so read and write are synchronized;
   * month names follow the default locale.
   */
  private final DateFormat dateFormat = new SimpleDateFormat("MMM d, yyyy");

  private SqlDateTypeAdapter() {
  }

  @Override public synchronized Date read(com.google.gson.stream.JsonReader in) throws java.io.IOException {
    if (in.peek() == com.google.gson.stream.JsonToken.NULL) {
      in.nextNull();
      return null;
    }
    try {
      // The parse uses the default time zone, so the result is local midnight of that day, carried
      // over as milliseconds.
      long millis = dateFormat.parse(in.nextString()).getTime();
      return new Date(millis);
    } catch (ParseException e) {
      // Text that does not match the pattern ends up here, wrapped in JsonSyntaxException.
      throw new JsonSyntaxException(e);
    }
  }

  @Override public synchronized void write(com.google.gson.stream.JsonWriter out, Date value) throws java.io.IOException {
    out.value(value == null ? null : dateFormat.format(value));
  }
}
