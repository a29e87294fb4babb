/*
 * Reads engine settings from JVM system properties once, when the class loads, and keeps them in
 * public static constants that other code reads directly. Three private helpers turn the raw
 * strings into ints, booleans and directory paths. When a property is missing or cannot be parsed,
 * they log it and fall back to a default. A path setting is null unless it names a directory that
 * already exists, so callers must allow for null.
 */
package com.dalrabex.engine.util;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Environment {
    /**
     * This is declared before the constants because their initializers call the helpers, which
     * log. Static fields initialize in text order, so moving LOG below them would leave it null
     * during those calls.
     */
    private static final Logger LOG = LoggerFactory.getLogger(Environment.class);

    public static final Path ENGINE_RECORD_STORE_PATH = getPathProperty("setting.store.directory","runtime/record/");
    public static final String ENGINE_RECORD_STORE_FILE = System.getProperty("setting.store.file","store.log");
    public static final int ENGINE_RECORD_STORE_SIZE = getIntProperty("setting.store.record.size", 512);
    public static final boolean ENGINE_RECORD_STORE_FILE_FREE = getBooleanProperty("setting.store.file.free",true);
    public static final boolean ENGINE_RECORD_STORE_DETAIL = getBooleanProperty("setting.store.detail",true);
    public static final int ENGINE_RECORD_STATISTICS_FREQUENCY = getIntProperty("setting.store.statistics.frequency",3600_000);

    public static final Path ENGINE_CONTEXT_BACKUP_DIRECTORY = getPathProperty("setting.backup.directory","runtime/backup/");
    public static final String ENGINE_CONTEXT_BACKUP_SUBDIR_FORMATTER = System.getProperty("setting.backup.subDir.formatter","yyyy/MM/dd/HH/mm");
    public static final String ENGINE_CONTEXT_BACKUP_CLEANER_SUBDIR_FORMATTER = System.getProperty("setting.backup.clean.formatter","yyyy/MM/dd");

    public static final String ENGINE_RECORD_CLEAN = System.getProperty("setting.clean","DeleteRecord");
    public static final int ENGINE_BUF_BLOCK_SIZE = getIntProperty("setting.buf.block.size",10*1024*1024); //10m Buffer
    public static final int ENGINE_BUF_MAPPED_FILES = getIntProperty("setting.buf.mapped.files",10);
    /**
     * The default is null, so when this property is unset the helper returns null and only logs a
     * warning.
     */
    public static final Path ENGINE_BUF_MAPPED_FILE_DIR = getPathProperty("setting.buf.mapped.file.dir",null);
    public static final String ENGINE_BUF_ALLOC_TYPE = System.getProperty("setting.buf.alloc","memory");
    public static final boolean STORAGE_SYNC = getBooleanProperty("setting.store.sync",false);
    public static final String ENGINE_NAME = System.getProperty("setting.name","defaultEngine");
    /**
     * This is formatted once at class load to hour resolution, ten digits from year to hour. It
     * stays fixed for the life of the process.
     */
    public static final String ENGINE_START_TIME = new SimpleDateFormat("yyyyMMddHH").format(new Date());
    public static final String ENGINE_ENCRYPT_KEY=System.getProperty("setting.encrypt.key","password");

    /**
     * Integer.parseInt rejects text such as "10m" and values beyond the int range. The catch turns
     * either case into the default plus a warning.
     */
    private static int getIntProperty(String key, int defaultValue){
        String intStr = System.getProperty(key);
        if(intStr == null){
            LOG.warn("Property {} is not set. use default value {}", key, defaultValue);
            return defaultValue;
        }
        try{
            return Integer.parseInt(intStr);
        }catch (Exception ex){
            LOG.warn("Property {}:{} is not Integer. use default value {}", key,intStr, defaultValue, ex);
            return defaultValue;
        }
    }

    /**
     * Boolean.parseBoolean gives true only for "true" in any letter case. Any other set value,
     * such as "yes" or "1", yields false rather than the default.
     */
    private static boolean getBooleanProperty(String key, boolean defaultValue){
        String bStr = System.getProperty(key);
        if(bStr == null){
            LOG.warn("Property {} is not set. use default value {}", key, defaultValue);
            return defaultValue;
        }
        try{
            return Boolean.parseBoolean(bStr);
        }catch (Exception ex){
            LOG.error("Property {}:{} is not Boolean. use default value {}", key,bStr, defaultValue, ex);
            return defaultValue;
        }
    }

    /**
     * A relative value such as "runtime/record/" resolves against the working directory. The
     * directory is only checked, never created, so a missing directory gives null rather than a
     * path.
     */
    private static Path getPathProperty(String key, String defaultValue){
        String pStr = System.getProperty(key);
        if(pStr == null && defaultValue==null){
            LOG.warn("Property {} is not set.", key);
            return null;
        }
        if(pStr ==null){
            pStr = defaultValue;
        }
        Path path = Paths.get(pStr);
        if(!Files.exists(path)){
            LOG.warn("Property {} is not set properly, {} doesn't exist. [{}]", key, pStr);
            return null;
        }

        if(!Files.isDirectory(path)){
            LOG.warn("Property {} is not set properly, {} is not an directory.", key, pStr);
            return null;
        }
        return path;
    }
}
