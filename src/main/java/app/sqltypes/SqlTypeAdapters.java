package app.sqltypes;

import com.google.gson.internal.bind.DefaultDateTypeAdapter.DateType;

import com.google.gson.TypeAdapterFactory;

public final class SqlTypeAdapters {
  /**
   * Whether or not java.sql types are available. All other fields in this
   * class are null if this field is false.
   */
  public static final boolean sqlTypesSupported;

  /**
   * Type adapter factory for java.sql.Date.
   */
  public static TypeAdapterFactory dateFactory;

  /**
   * Type adapter factory for java.sql.Time.
   */
  public static TypeAdapterFactory timeFactory;

  /**
   * Type adapter factory for java.sql.Timestamp.
   */
  public static final TypeAdapterFactory timestampFactory;

  /**
   * Java date type: java.sql.Date
   */
  public static DateType<? extends java.util.Date> dateType;

  /**
   * Java timestamp type: java.sql.Timestamp
   */
  public static DateType<? extends java.util.Date> timestampType;

  static {
    boolean supported = true;

    try {
      // Class.forName throws ClassNotFoundException when java.sql.Date cannot be loaded, and that
      // marks the types unsupported.
      Class.forName("java.sql.Date");
    } catch (ClassNotFoundException e) {
      supported = false;
    }

    sqlTypesSupported = supported;

    // The adapter classes are only initialized in this branch, so they are never touched when
    // java.sql is missing.
    if (sqlTypesSupported) {
      dateType = new DateType<java.sql.Date>(java.sql.Date.class) { @Override protected java.sql.Date deserialize(java.util.Date d) { return new java.sql.Date(d.getTime()); } };
      timestampType = new DateType<java.sql.Timestamp>(java.sql.Timestamp.class) { @Override protected java.sql.Timestamp deserialize(java.util.Date d) { return new java.sql.Timestamp(d.getTime()); } };

      dateFactory = SqlDateTypeAdapter.dateFactory;
      timeFactory = SqlTimeTypeAdapter.timeFactory;
      timestampFactory = SqlTimestampTypeAdapter.timestampFactory;
    } else {
      dateType = null;
      timestampType = null;
      dateFactory = null;
      timeFactory = null;
      // timestampFactory is final, so each branch must assign it exactly once. Callers must check
      // sqlTypesSupported before using any field.
      timestampFactory = null;
    }
  }
}
