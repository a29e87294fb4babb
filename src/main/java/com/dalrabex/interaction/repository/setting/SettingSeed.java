/*
 * Runs once after the bean is built and writes the starting rows of the setting database through
 * plain JDBC: an admin account with four authorities, three server status rows at status 0, and
 * six persistent settings. Each statement is an INSERT … SELECT … WHERE NOT EXISTS, so a row goes
 * in only when its key is absent. A restart against a filled database therefore changes nothing,
 * and a row edited later keeps its values. The JdbcTemplate is built at the start of seed, and
 * both helpers depend on it.
 */
package com.dalrabex.interaction.repository.setting;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import javax.annotation.PostConstruct;
import javax.persistence.EntityManagerFactory;
import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;
import org.springframework.stereotype.Component;

/**
 * Puts the rows a fresh setting database needs: the admin account, the server status rows and the
 * persistent settings. A row that exists already is left as it is.
 */
@Component("settingSeed")
public class SettingSeed {
    private static final Logger LOG = LoggerFactory.getLogger(SettingSeed.class);

    /** Password of the seeded admin account; change it after the first login. */
    static final String ADMIN_PASSWORD = "admin123";

    @Autowired private DataSource dataSource;
    /** Injected so the tables exist before the rows go in. */
    @Autowired private EntityManagerFactory settingEntityManager;

    private JdbcTemplate jdbc;

    @PostConstruct
    public void seed() throws UnsupportedEncodingException {
        jdbc = new JdbcTemplate(dataSource);
        // Each startup computes a fresh salted BCrypt hash, but the NOT EXISTS guard keeps the
        // hash stored the first time.
        insert("INSERT INTO USERS (USERNAME, PASSWORD, ENABLED) SELECT ?, ?, TRUE FROM DUAL WHERE NOT EXISTS (SELECT 1 FROM USERS WHERE USERNAME = ?)",
                "admin", new BCryptPasswordEncoder().encode(ADMIN_PASSWORD), "admin");
        for (String authority : new String[]{"ROLE_ADMIN", "ROLE_SETTING", "ROLE_MONITORING", "ROLE_ENGINE"}) {
            insert("INSERT INTO AUTHORITIES (USERNAME, AUTHORITY) SELECT ?, ? FROM DUAL WHERE NOT EXISTS (SELECT 1 FROM AUTHORITIES WHERE USERNAME = ? AND AUTHORITY = ?)",
                    "admin", authority, "admin", authority);
        }
        for (String name : new String[]{"process_server", "inbound_protocol", "outbound_protocol"}) {
            // UPDATETIME takes the seeding time in epoch milliseconds. The name is bound twice,
            // once as the value and once for the existence check.
            insert("INSERT INTO SERVERSTATUS (NAME, STATUS, UPDATETIME) SELECT ?, 0, ? FROM DUAL WHERE NOT EXISTS (SELECT 1 FROM SERVERSTATUS WHERE NAME = ?)",
                    name, System.currentTimeMillis(), name);
        }
        setting("setting.license.bean", "com.dalrabex.interaction.controller.license.LicenseBean", "{\"content\":\"\"}");
        setting("dxpsystem", "com.dalrabex.engine.dxp.impl.core.DxpParty",
                "{\"remotePartyId\":\"DXPEDCCEB0000001\",\"localPartyId\":\"DXPENT0000000001\",\"sendIcCard\":false,\"signFile\":false,\"verifyFile\":false,\"interval\":60,\"retry\":3}");
        setting("EngineConfigureReloadTask", "com.dalrabex.engine.configure.EngineConfigureReloadTask",
                "{\"processor\":\"scheduler\",\"cron\":\"*/10 * * * * *\",\"concurrency\":1}");
        setting("ServerStatusMaintainer", "com.dalrabex.engine.core.service.impl.ServerStatusMaintainer",
                "{\"processor\":\"scheduler\",\"cron\":\"*/30 * * * * *\",\"concurrency\":1,\"period\":60000}");
        setting("MessageRecordCleaner", "com.dalrabex.engine.dxp.impl.service.MessageRecordCleaner",
                "{\"processor\":\"scheduler\",\"cron\":\"0 0 2 * * *\",\"concurrency\":1,\"period\":2592000000}");
        setting("RescheduleHandler", "com.dalrabex.engine.dxp.impl.util.RescheduleHandler",
                "{\"processor\":\"scheduler\",\"cron\":\"*/10 * * * * *\",\"concurrency\":1}");
    }

    private void setting(String key, String clazz, String json) throws UnsupportedEncodingException {
        // The JSON is URL-encoded as UTF-8 before it is stored, so a double quote goes into V as
        // %22. D is written FALSE, P TRUE and M the current epoch milliseconds. Only K decides
        // whether the row already exists.
        insert("INSERT INTO SETTINGBEAN (K, C, V, D, P, M) SELECT ?, ?, ?, FALSE, TRUE, ? FROM DUAL WHERE NOT EXISTS (SELECT 1 FROM SETTINGBEAN WHERE K = ?)",
                key, clazz, URLEncoder.encode(json, "UTF-8"), System.currentTimeMillis(), key);
    }

    private void insert(String sql, Object... args) {
        if (jdbc.update(sql, args) > 0) {
            // Logs only when a row was really inserted. It logs the first bound value: "admin" for
            // the account and for each authority row, the name for a status row and the key for a
            // setting.
            LOG.info("Seeded {}", args[0]);
        }
    }
}
