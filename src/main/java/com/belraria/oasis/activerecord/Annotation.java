package com.belraria.oasis.activerecord;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotations for ActiveRecord.
 */
public abstract class Annotation {
    
    /**
     * Tags an object to be saved/restored by the backup system.
     */
    public interface Backup extends _Backup { public long getBackupID(); public void setBackupID(long id); }
    /**
     * Package-private common parent of Backup and NoBackup.
     */
    interface _Backup {}

    /**
     * Indicates that objects of this class cannot be backed up.
     */
    public interface NoBackup extends _Backup { }
    
    interface Singleton {}
    
    /**
     * Tags a field in a class to be considered when syncing between
     * databases.
     */
    @Retention( RetentionPolicy.RUNTIME )
    @Target( java.lang.annotation.ElementType.FIELD )
    public @interface Sync {}
    /**
     * Marker interface, a separate type from the Sync annotation of the same base name; one does
     * not imply the other.
     */
    public interface _Sync {}
    
    /**
     * Tags a field in a class' table to be unique.
     */
    @Retention( RetentionPolicy.RUNTIME )
    @Target( ElementType.FIELD )
    public @interface Unique {}
    public interface _Unique {}
    
    /**
     * Tags a field in a class' table to be indexed.
     */
    @Retention( RetentionPolicy.RUNTIME )
    @Target( ElementType.FIELD )
    public @interface Index {}
    
    /**
     * Tags a field in a class' as intended for local storage -- not for sync.
     */
    @Retention( RetentionPolicy.RUNTIME )
    @Target( ElementType.FIELD )
    public @interface Localized {}
    /**
     * Marker types with no members, separate from the Localized annotation.
     */
    public interface _Localized {}
    public interface _LocalizedSecondary {}
    
    /**
     * Tags a field in a class' table as read only.
     */
    public interface _ReadOnly {}
}
