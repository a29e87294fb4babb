/*
 * Checks that a property written as "ENC[...]" around Jasypt-encrypted text reaches
 * SettingDataSourceConfiguration as the decrypted value when the bean is initialized by the
 * application context.
 */
package com.dalrabex.interaction.configuration;

import static org.junit.Assert.assertEquals;

import com.dalrabex.ClientTestBase;
import com.dalrabex.interaction.repository.setting.SettingDataSourceConfiguration;

import java.util.Collections;

import org.jasypt.util.text.StrongTextEncryptor;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.core.env.MapPropertySource;
import org.springframework.core.env.MutablePropertySources;

public class EasyConversionServiceTest extends ClientTestBase {
    @Autowired private ConfigurableApplicationContext context;

    @Test
    public void anEncryptedPropertyIsBoundDecrypted() {
        StrongTextEncryptor encryptor = new StrongTextEncryptor();
        // The key comes from the system property, with a fallback, so the test follows whatever
        // key the run was started with.
        encryptor.setPassword(System.getProperty("setting.encrypt.key", "password"));
        String encrypted = "ENC[" + encryptor.encrypt("s3cret") + "]";

        MutablePropertySources sources = context.getEnvironment().getPropertySources();
        // addFirst puts this source ahead of all others. It is removed in finally so no other test
        // sees the encrypted value.
        sources.addFirst(new MapPropertySource("enc-test", Collections.singletonMap("datasource.setting.password", encrypted)));
        try {
            // Bound the way the context binds the data-source settings at start.
            SettingDataSourceConfiguration bound = (SettingDataSourceConfiguration) context.getAutowireCapableBeanFactory()
                    .initializeBean(new SettingDataSourceConfiguration(), "encTest");
            assertEquals("s3cret", bound.getPassword());
        } finally {
            sources.remove("enc-test");
        }
    }
}
