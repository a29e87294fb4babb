/*
 * JPA static metamodel for Record. It gives typed attribute handles that RecordSpecifications uses
 * in place of string field names. The JPA provider fills these static fields when the persistence
 * unit starts, so they are null before then.
 */
package com.dalrabex.interaction.repository.dxp;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(Record.class)
public class Record_ {

    /**
     * Each field's name and type must match the Record property of the same name, or the provider
     * cannot bind it and the criteria paths built from it fail.
     */
    public static volatile SingularAttribute<Record, String> id;
    public static volatile SingularAttribute<Record, String> copMsgId;
    public static volatile SingularAttribute<Record, Integer> status;
    public static volatile SingularAttribute<Record, Integer> direction;
    public static volatile SingularAttribute<Record, String> sender;
    public static volatile SingularAttribute<Record, String> receivers;
    public static volatile SingularAttribute<Record, String> bizkey;
    public static volatile SingularAttribute<Record, String> msgtype;
    public static volatile SingularAttribute<Record, String> msg;
    public static volatile SingularAttribute<Record, Long> timestamp;
    public static volatile SingularAttribute<Record, Long> fileModifiedTime;
    public static volatile SingularAttribute<Record, String> originalId;
    public static volatile SingularAttribute<Record, String> fileName;
    public static volatile SingularAttribute<Record, String> encoding;
    public static volatile SingularAttribute<Record, Long> fileSize;
    public static volatile SingularAttribute<Record, String> backupFile;
    public static volatile SingularAttribute<Record, String> rescheduleContextInitializer;

}
