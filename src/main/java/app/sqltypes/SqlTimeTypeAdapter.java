package app.sqltypes;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.r_2;

import java.sql.Time;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;

final class SqlTimeTypeAdapter extends TypeAdapter<Time> {
  static final TypeAdapterFactory timeFactory = new TypeAdapterFactory() {
    @SuppressWarnings("unchecked") // we use a runtime check to make sure the 'T's equal
    @Override
    public <T> TypeAdapter<T> create(Gson gson, f9.a_2<T> type) {
      return type.c() == Time.class ? (TypeAdapter<T>) new SqlTimeTypeAdapter() : null;
    }
  };

  /**
   * hh is a 12-hour clock, so the a marker (AM/PM) is needed to tell morning from evening. Both
   * use the default locale.
   */
  private final DateFormat timeFormat = new SimpleDateFormat("hh:mm:ss a");

  private SqlTimeTypeAdapter() {
  }

  /**
   * Synchronized because SimpleDateFormat is not thread-safe, and read and write share this one
   * instance.
   */
  @Override public synchronized Time read(g9.a_2 in) {
    if (in.V() == g9.b_2.NULL) {
      in.R();
      return null;
    }
    try {
      java.util.Date date = timeFormat.parse(in.T());
      // Only the time fields come from the text. The date part is whatever SimpleDateFormat fills
      // in.
      return new Time(date.getTime());
    } catch (ParseException e) {
      throw new r_2(e);
    }
  }

  @Override public synchronized void write(g9.c_2 out, Time value) {
    out.Y(value == null ? null : timeFormat.format(value));
  }
}
