/*
 * Exposes a field of a record class as a column, reading and writing its value through reflection
 * and wrapping reflection failures in ActiveRecordException. The factory methods return null for
 * transient or static fields, and otherwise build an AssociationColumn for Association.To fields,
 * a UniqueColumn when asked, or a plain ActiveColumn. Column traits such as unique, sync,
 * localized and read-only are found by looking up a companion field in the same declaring class,
 * named with a prefix plus the field name, whose type must be the matching Annotation marker type.
 */
package com.belraria.oasis.activerecord;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/* ActiveColumn is a column backed by a field of an
 * ActiveRecord class.
 */
class ActiveColumn extends Column {
  /**
   * Bit set of READ_ONLY_CHECKED and READ_ONLY, filled lazily by isReadOnly; zero means the marker
   * lookup has not run yet.
   */
  int flags;
  static int READ_ONLY_CHECKED = 0x1;
  static int READ_ONLY = 0x2;

  final Field field;

  public ActiveColumn(Field field) {
    super(field.getName());
    this.field = field;
  }

  public static ActiveColumn create(Field field) {
    // Accessibility is set before the modifier check, so getValue and setValue can reach private
    // fields later.
    field.setAccessible(true);

    int mod = field.getModifiers();

    // Callers must handle null: transient and static fields never become columns.
    if (Modifier.isTransient(mod) || Modifier.isStatic(mod))
      return null;

    // These association fields are also reported as not writeable by isWriteable(Field).
    if (Association.To.class.isAssignableFrom(field.getType()))
      return new AssociationColumn(field);

    return new ActiveColumn(field);
  }

  public static ActiveColumn createUnique(Field field) {
    field.setAccessible(true);

    int mod = field.getModifiers();

    if (Modifier.isTransient(mod) || Modifier.isStatic(mod))
      return null;

    // Unlike create, no Association.To check is made here, so any non-transient, non-static field
    // becomes a UniqueColumn.
    return new UniqueColumn(field);
  }

  static ActiveColumn create(Class<? extends ActiveRecordBase> arClass, String fieldName) throws ActiveRecordException {
    try {
      // getDeclaredField searches only arClass itself, not its superclasses; a missing name
      // surfaces as a wrapped NoSuchFieldException.
      return create(arClass.getDeclaredField(fieldName));
    } catch (SecurityException e) {
      throw new ActiveRecordException(e);
    } catch (NoSuchFieldException e) {
      throw new ActiveRecordException(e);
    }
  }
  
  static ActiveColumn createUnique(Class<? extends ActiveRecordBase> arClass, String fieldName) throws ActiveRecordException {
    try {
      return createUnique(arClass.getDeclaredField(fieldName));
    } catch (SecurityException e) {
      throw new ActiveRecordException(e);
    } catch (NoSuchFieldException e) {
      throw new ActiveRecordException(e);
    }
  }

  @Override
  public Class<?> getType() {
    return field.getType();
  }

  @Override
  public Field getField() {
    return field;
  }

  @Override
  public boolean isForeignKey() {
    // Uses getType, so an AssociationColumn answers from its stored type.
    if (Association.One.class.isAssignableFrom(getType()))
      return true;
    else
      return false;
  }

  static Object getValue(ActiveRecordBase record, Field field) throws ActiveRecordException {
    try {
      // A record that is not an instance of the field's declaring class makes get throw
      // IllegalArgumentException, rethrown wrapped.
      return field.get(record);
    } catch (IllegalArgumentException e) {
      throw new ActiveRecordException(e);
    } catch (IllegalAccessException e) {
      throw new ActiveRecordException(e);
    }
  }

  Object getValue(ActiveRecordBase record) throws ActiveRecordException {
    return getValue(record, getField());
  }

  static void setValue(ActiveRecordBase record, Field field, Object value) throws ActiveRecordException {
    try {
      field.set(record, value);
    } catch (IllegalArgumentException e) {
      throw new ActiveRecordException(e);
    } catch (IllegalAccessException e) {
      throw new ActiveRecordException(e);
    }
  }

  void setValue(ActiveRecordBase record, Object value) throws ActiveRecordException {
    setValue(record, getField(), value);
  }

  boolean isWriteable() {
    // Both checks must pass: a field named "id" is read-only whatever its type, and an
    // Association.To field whatever its name.
    if (!isWriteable(name))
      return false;
    if (!isWriteable(field))
      return false;
    return true;
  }

  static boolean isWriteable(String name) {
    if (name.equals("id") ||
        name.equals("_mod_num") ||
        name.equals("_class_id")) {
      return false;
    } else {
      return true;
    }
  }

  static boolean isWriteable(Field field) {
    if (Association.To.class.isAssignableFrom(field.getType())) {
      return false;
    }
    return true;
  }

  @Override
  boolean isUnique() {
    Field field = getField();
    // For a field named "email" this looks up "_unique_email"; the answer is true only if that
    // field exists and its type is _Unique or a subtype.
    String name = "_unique_" + field.getName();

    try {
      field = field.getDeclaringClass().getDeclaredField(name);
    } catch (SecurityException e) {
      return false;
    } catch (NoSuchFieldException e) {
      return false;
    }

    if (field != null) {
      return Annotation._Unique.class.isAssignableFrom(field.getType());
    } else {
      return false;
    }
  }

  @Override
  boolean isSync() {
    Field field = getField();
    String name = "_sync_" + field.getName();

    try {
      field = field.getDeclaringClass().getDeclaredField(name);
    } catch (SecurityException e) {
      return false;
    } catch (NoSuchFieldException e) {
      return false;
    }

    if (field != null) {
      return Annotation._Sync.class.isAssignableFrom(field.getType());
    } else {
      return false;
    }
  }

  @Override
  boolean isLocalized() throws ActiveRecordException {
    Field field = getField();
    String name = "_localized_" + field.getName();

    try {
      field = field.getDeclaringClass().getDeclaredField(name);
    } catch (SecurityException e) {
      return false;
    } catch (NoSuchFieldException e) {
      return false;
    }

    if (field != null)
      return Annotation._Localized.class.isAssignableFrom(field.getType());

    return false;
  }

  @Override
  boolean isLocalizedSecondary() throws ActiveRecordException {
    Field field = getField();
    String name = "_localized_secondary_" + field.getName();

    try {
      field = field.getDeclaringClass().getDeclaredField(name);
    } catch (SecurityException e) {
      return false;
    } catch (NoSuchFieldException e) {
      return false;
    }

    if (field != null)
      return Annotation._LocalizedSecondary.class.isAssignableFrom(field.getType());

    return false;
  }

  @Override
  boolean isReadOnly() {
    // Only the first call performs the reflective lookup; later calls just test the cached bit.
    if ((flags & READ_ONLY_CHECKED) == 0) {
      Field field = getField();
      String name = "_readOnly_" + field.getName();

      try {
        field = field.getDeclaringClass().getDeclaredField(name);
        if (field != null && Annotation._ReadOnly.class.isAssignableFrom(field.getType()))
          flags |= READ_ONLY;
      } catch (SecurityException e) {
      } catch (NoSuchFieldException e) {
      }
      // Marked as checked even when the marker field is missing, so the failed lookup is not
      // repeated.
      flags |= READ_ONLY_CHECKED;
    }
    return (flags & READ_ONLY) != 0;
  }

  static final class AssociationColumn extends ActiveColumn {
    Class<?> type;

    public AssociationColumn(Field field) {
      super(field);
      type = field.getType();
    }

    @Override
    public Class<?> getType() {
      return type;
    }
  }

  static class UniqueColumn extends ActiveColumn {
    public UniqueColumn(Field field) {
      super(field);
    }

    @Override
    boolean isUnique() {
      // A column built through createUnique is unique without needing a _unique_ marker field.
      return true;
    }
  }
}
