/*
 * Supplies the conversionService bean, a DefaultConversionService that looks at the result of
 * every conversion. If that result is a String wrapped as ENC[...], it is decrypted with a Jasypt
 * StrongTextEncryptor keyed from Environment.ENGINE_ENCRYPT_KEY. Any other result is returned
 * unchanged.
 */
package com.dalrabex.interaction.configuration;

import com.dalrabex.engine.util.Environment;

import org.jasypt.util.text.StrongTextEncryptor;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.core.convert.ConversionService;
import org.springframework.core.convert.TypeDescriptor;
import org.springframework.core.convert.support.DefaultConversionService;

@Order(Ordered.HIGHEST_PRECEDENCE)
@Configuration
public class EasyConversionService {
    /**
     * A single encryptor is shared by every conversion, and the static block below sets its
     * password before any decrypt call.
     */
    private static final StrongTextEncryptor textEncryptor = new StrongTextEncryptor();

    static {
        textEncryptor.setPassword(Environment.ENGINE_ENCRYPT_KEY);
    }

    private static final String prefix = "ENC[";
    private static final String suffix = "]";

    @Order(Ordered.HIGHEST_PRECEDENCE)
    @Bean(name = "conversionService")
    public ConversionService conversionService() {
        return new DefaultConversionService() {
            @Override
            @SuppressWarnings("unchecked")
            public <T> T convert(Object source, Class<T> targetType) {
                // Decryption runs on the converted result, so it only applies when the target type
                // yields a String; converting "ENC[abc]" to Integer fails inside super.convert and
                // never reaches decrypt.
                return (T) decrypt(super.convert(source, targetType));
            }

            @Override
            public Object convert(Object source, TypeDescriptor sourceType, TypeDescriptor targetType) {
                return decrypt(super.convert(source, sourceType, targetType));
            }


            private Object decrypt(Object obj) {
                if (obj instanceof String) {
                    String str = (String) obj;
                    // For example, "ENC[xyz]" hands "xyz" to the encryptor, while a string that
                    // has only the prefix or only the suffix is returned as it is.
                    if (str.startsWith(prefix) && str.endsWith(suffix)) {
                        return textEncryptor.decrypt(str.substring(prefix.length(), str.length() - suffix.length()));
                    }
                    return str;
                }
                return obj;
            }
        };
    }
}
