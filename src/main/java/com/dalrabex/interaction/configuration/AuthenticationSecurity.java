/*
 * Connects login to a JDBC user store. The authentication manager reads users from the injected
 * DataSource and checks passwords with BCrypt. A JdbcUserDetailsManager on the same DataSource is
 * exposed for managing those users. The PasswordEncoder bean defined here is the one injected back
 * into the field, so stored passwords must be BCrypt hashes.
 */
package com.dalrabex.interaction.configuration;

import javax.sql.DataSource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.security.config.annotation.authentication.builders.AuthenticationManagerBuilder;
import org.springframework.security.config.annotation.authentication.configurers.GlobalAuthenticationConfigurerAdapter;
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.security.provisioning.JdbcUserDetailsManager;
import org.springframework.security.provisioning.UserDetailsManager;
import org.springframework.stereotype.Component;

@Component
@Order(Ordered.HIGHEST_PRECEDENCE)
@Configuration
public class AuthenticationSecurity extends GlobalAuthenticationConfigurerAdapter {

    @Autowired private DataSource datasource;
    @Autowired private PasswordEncoder passwordEncoder;

    @Override
    public void init(AuthenticationManagerBuilder auth) throws Exception {
        // No query is set, so jdbcAuthentication uses Spring Security's default users and
        // authorities table queries.
        auth.jdbcAuthentication().dataSource(datasource).passwordEncoder(passwordEncoder);
    }

    @Bean(name = "jdbcUserDetailsManager")
    public UserDetailsManager userDetailsManager() {
        // It shares the DataSource with the authentication manager, so the users it changes are
        // the ones the login check reads.
        JdbcUserDetailsManager jdbcUserDetailsManager = new JdbcUserDetailsManager();
        jdbcUserDetailsManager.setDataSource(datasource);
        return jdbcUserDetailsManager;
    }

    @Bean(name = "passwordEncoder")
    public PasswordEncoder passwordEncoder() {
        // BCrypt salts each hash, so the same password gives a different stored string every time,
        // and matching reads the salt back out of the hash.
        return new BCryptPasswordEncoder();
    }
}
