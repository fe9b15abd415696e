package app.sqltypes;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.r_2;

import java.sql.Date;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;

/**
 * Reads and writes java.sql.Date as text in the "MMM d, yyyy" pattern, using the default locale.
 */
final class SqlDateTypeAdapter extends TypeAdapter<Date> {
  static final TypeAdapterFactory dateFactory = new TypeAdapterFactory() {
    @SuppressWarnings("unchecked") // we use a runtime check to make sure the 'T's equal
    @Override
    public <T> TypeAdapter<T> create(Gson gson, f9.a_2<T> type) {
      return type.c() == Date.class ? (TypeAdapter<T>) new SqlDateTypeAdapter() : null;
    }
  };

  private final DateFormat dateFormat = new SimpleDateFormat("MMM d, yyyy");

  private SqlDateTypeAdapter() {
  }

  /**
   * Synchronized because SimpleDateFormat is not thread-safe, and read and write share this one
   * instance.
   */
  @Override public synchronized Date read(g9.a_2 in) {
    if (in.V() == g9.b_2.NULL) {
      in.R();
      return null;
    }
    try {
      long utilDate = dateFormat.parse(in.T()).getTime();
      return new Date(utilDate);
    } catch (ParseException e) {
      // Text that does not match the pattern ends up here, wrapped in r_2.
      throw new r_2(e);
    }
  }

  @Override public synchronized void write(g9.c_2 out, Date value) {
    out.Y(value == null ? null : dateFormat.format(value));
  }
}
