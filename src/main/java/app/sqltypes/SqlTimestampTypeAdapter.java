/*
 * Reads and writes java.sql.Timestamp by delegating to whatever adapter the same Gson instance
 * uses for java.util.Date, so timestamps share that format. The factory returns null for any other
 * type and looks up the delegate when it creates the adapter.
 */
package app.sqltypes;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;

import java.sql.Timestamp;
import java.util.Date;

class SqlTimestampTypeAdapter extends TypeAdapter<Timestamp> {
  static final TypeAdapterFactory timestampFactory = new TypeAdapterFactory() {
    @SuppressWarnings("unchecked") // we use a runtime check to make sure the 'T's equal
    @Override
    public <T> TypeAdapter<T> create(Gson gson, com.google.gson.reflect.TypeToken<T> type) {
      if (type.getRawType() != Timestamp.class) {
        return null;
      }

      // Asked from gson, so a custom java.util.Date adapter registered on that instance is the one
      // used.
      TypeAdapter<Date> dateTypeAdapter = gson.getAdapter(Date.class);
      return (TypeAdapter<T>) new SqlTimestampTypeAdapter(dateTypeAdapter);
    }
  };
  private final TypeAdapter<Date> dateAdapter;

  private SqlTimestampTypeAdapter(TypeAdapter<Date> dateAdapter) {
    this.dateAdapter = dateAdapter;
  }

  @Override public Timestamp read(com.google.gson.stream.JsonReader in) throws java.io.IOException {
    Date date = dateAdapter.read(in);
    // A null from the delegate passes through; otherwise only the millisecond value is carried
    // into the Timestamp.
    return date != null ? new Timestamp(date.getTime()) : null;
  }

  @Override public void write(com.google.gson.stream.JsonWriter out, Timestamp value) throws java.io.IOException {
    // Timestamp extends java.util.Date, so the delegate writes it directly with no conversion.
    dateAdapter.write(out, value);
  }
}
