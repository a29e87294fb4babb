/*
 * Sets up HTTP security: paths under /anonymous are open to everyone, and every other request
 * needs a full login, given either through the form at /anonymous/index.html or through HTTP
 * Basic.
 */
package com.dalrabex.interaction.configuration;

import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.security.config.annotation.method.configuration.EnableGlobalMethodSecurity;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configuration.WebSecurityConfigurerAdapter;
import org.springframework.security.web.util.matcher.AntPathRequestMatcher;
import org.springframework.stereotype.Component;

@EnableGlobalMethodSecurity(securedEnabled = true)
@Component
@Order(Ordered.LOWEST_PRECEDENCE - 7)
public class ApplicationSecurity extends WebSecurityConfigurerAdapter {

    @Override
    protected void configure(HttpSecurity http) throws Exception {
        // Failed logins and denied access both return to the login page, and the logout URL lies
        // inside the permitted /anonymous path.
        http.csrf().disable().authorizeRequests().antMatchers("/anonymous/**").permitAll()
                .anyRequest().fullyAuthenticated().and().formLogin()
                .loginPage("/anonymous/index.html").failureUrl("/anonymous/index.html").and()
                .logout().logoutRequestMatcher(new AntPathRequestMatcher("/anonymous/logout")).and()
                .exceptionHandling().accessDeniedPage("/anonymous/index.html").and().httpBasic();
    }
}
