package com.dalrabex;

import com.dalrabex.engine.core.service.EngineService;
import com.dalrabex.interaction.controller.license.BasicLicenseOption;
import com.dalrabex.interaction.controller.license.LicenseOption;
import com.dalrabex.interaction.controller.license.LicenseValidator;
import com.dalrabex.interaction.controller.license.PluginsLicenseOption;
import com.dalrabex.interaction.controller.license.ProtocolLicenseOption;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * What the tests share: one temporary root with the runtime folders (set before the engine reads
 * them), the engine started once, and the licence options a test places behind the licence check.
 */
public final class TestSupport {
    public static final Path ROOT;

    static {
        try {
            ROOT = Files.createTempDirectory("dxp-test");
            for (String dir : new String[]{"record", "backup", "db", "importing", "exporting", "patches"}) {
                Files.createDirectories(ROOT.resolve(dir));
            }
            // Set in the class initializer so they are in place before any context or the engine
            // reads them.
            System.setProperty("test.root", ROOT.toString());
            System.setProperty("setting.store.directory", ROOT.resolve("record").toString());
            System.setProperty("setting.backup.directory", ROOT.resolve("backup").toString());
        } catch (Exception ex) {
            // A failure here makes the class unusable. Later uses throw NoClassDefFoundError.
            throw new ExceptionInInitializerError(ex);
        }
    }

    private static boolean engineStarted;

    private TestSupport() {
    }

    /** Makes sure the folders and properties above are set. */
    public static void init() {
    }

    /** Starts the engine from the shipped JSON files, once for the whole run. */
    public static synchronized void startEngine() throws Exception {
        // The flag is set only after startup returns, so a failed startup is tried again by the
        // next caller.
        if (!engineStarted) {
            EngineService.startup();
            engineStarted = true;
        }
    }

    /** Calls c every 100 ms until it gives a value other than null and false, for at most 10 s. */
    public static <T> T poll(Callable<T> c) throws Exception {
        // 100 tries with 100 ms sleeps is about 10 s, plus the time the calls take. A non-null
        // value that is not a Boolean counts as done.
        for (int i = 0; i < 100; i++) {
            T t = c.call();
            if (t != null && !Boolean.FALSE.equals(t)) {
                return t;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("timed out");
    }

    /** Places licence options, as a valid licence would give them, into LicenseValidator.INSTANCE. */
    @SuppressWarnings("unchecked")
    public static void grantLicence() throws Exception {
        BasicLicenseOption basic = new BasicLicenseOption();
        // 24 h ahead: 24 × 3600 × 1000 = 86,400,000 ms.
        basic.setExpireDate(System.currentTimeMillis() + 24L * 3600 * 1000);
        ProtocolLicenseOption protocol = new ProtocolLicenseOption();
        protocol.setAsEnabled(true);
        protocol.setFsEnabled(true);
        protocol.setMqEnabled(true);
        protocol.setRmEnabled(true);
        PluginsLicenseOption plugins = new PluginsLicenseOption();
        plugins.setAttachmentEnabled(true);
        options().put(BasicLicenseOption.class, basic);
        options().put(ProtocolLicenseOption.class, protocol);
        options().put(PluginsLicenseOption.class, plugins);
    }

    public static void revokeLicence() throws Exception {
        // Clears the validator's own map, so every option goes, not only those grantLicence put.
        options().clear();
    }

    /** The licence options of LicenseValidator.INSTANCE, which a test may change. */
    @SuppressWarnings("unchecked")
    public static Map<Class, LicenseOption> options() throws Exception {
        // Reads the private field by reflection. The map returned is the validator's own instance,
        // so changes to it take effect at once.
        Field field = LicenseValidator.class.getDeclaredField("options");
        field.setAccessible(true);
        return (Map<Class, LicenseOption>) field.get(LicenseValidator.INSTANCE);
    }
}
