/*
 * Converts java.sql.Time to and from JSON strings on a 12-hour clock with an AM/PM marker. It is
 * registered with Gson through timeFactory, which matches only the exact java.sql.Time raw type.
 * JSON null reads as null and a null value writes JSON null; unparseable text is rethrown as
 * JsonSyntaxException.
 */
package app.sqltypes;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.JsonSyntaxException;

import java.sql.Time;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;

final class SqlTimeTypeAdapter extends TypeAdapter<Time> {
  static final TypeAdapterFactory timeFactory = new TypeAdapterFactory() {
    @SuppressWarnings("unchecked") // we use a runtime check to make sure the 'T's equal
    @Override
    public <T> TypeAdapter<T> create(Gson gson, com.google.gson.reflect.TypeToken<T> type) {
      return type.getRawType() == Time.class ? (TypeAdapter<T>) new SqlTimeTypeAdapter() : null;
    }
  };

  /**
   * hh is the hour from 1 to 12, so "03:15:00 PM" parses to 15:15:00; SimpleDateFormat is not
   * thread-safe, hence the synchronized methods.
   */
  private final DateFormat timeFormat = new SimpleDateFormat("hh:mm:ss a");

  private SqlTimeTypeAdapter() {
  }

  @Override public synchronized Time read(com.google.gson.stream.JsonReader in) throws java.io.IOException {
    if (in.peek() == com.google.gson.stream.JsonToken.NULL) {
      in.nextNull();
      return null;
    }
    try {
      // The pattern has no date fields, so the parsed instant falls on the epoch day in the
      // default time zone, and Time keeps that millisecond value.
      java.util.Date date = timeFormat.parse(in.nextString());
      return new Time(date.getTime());
    } catch (ParseException e) {
      throw new JsonSyntaxException(e);
    }
  }

  @Override public synchronized void write(com.google.gson.stream.JsonWriter out, Time value) throws java.io.IOException {
    out.value(value == null ? null : timeFormat.format(value));
  }
}
