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
    public <T> TypeAdapter<T> create(Gson gson, f9.a_2<T> type) {
      if (type.c() != Timestamp.class) {
        return null;
      }

      // Uses whichever Date adapter this Gson instance resolves, so timestamps follow its date
      // settings.
      TypeAdapter<Date> dateTypeAdapter = gson.getAdapter(Date.class);
      return (TypeAdapter<T>) new SqlTimestampTypeAdapter(dateTypeAdapter);
    }
  };
  private final TypeAdapter<Date> dateAdapter;

  private SqlTimestampTypeAdapter(TypeAdapter<Date> dateAdapter) {
    this.dateAdapter = dateAdapter;
  }

  @Override public Timestamp read(g9.a_2 in) {
    Date date = dateAdapter.read(in);
    // A null from the Date adapter stays null. Rebuilding from getTime() drops any nanoseconds
    // below a millisecond.
    return date != null ? new Timestamp(date.getTime()) : null;
  }

  @Override public void write(g9.c_2 out, Timestamp value) {
    dateAdapter.write(out, value);
  }
}
