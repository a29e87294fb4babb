/*
 * Tests user management as admin over HTTP. A created user logs in with its own credentials and
 * reaches only the endpoints its roles allow, and passwords never appear in responses. An update
 * without a password keeps the login working, and deleting the user makes the login fail.
 * Separately, a duplicate username gives 302, and an unknown one gives 404 for GET, PUT and
 * DELETE.
 */
package com.dalrabex.interaction.controller.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.dalrabex.ClientTestBase;
import com.dalrabex.interaction.repository.setting.Users;

import java.util.Arrays;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;

public class UserManagementTest extends ClientTestBase {
    @Autowired private TestRestTemplate rest;

    private TestRestTemplate admin() {
        return rest.withBasicAuth("admin", "admin123");
    }

    /**
     * Always enabled; with no roles given, the authorities list is empty.
     */
    private static Users user(String name, String password, String... roles) {
        Users user = new Users();
        user.setUsername(name);
        user.setPassword(password);
        user.setEnabled(true);
        user.setAuthorities(Arrays.asList(roles));
        return user;
    }

    private HttpStatus status(TestRestTemplate client, String url) {
        return client.getForEntity(url, String.class).getStatusCode();
    }

    @Test
    public void aCreatedUserLogsInAndReachesOnlyWhatTheRolesAllow() {
        assertEquals(HttpStatus.OK, admin().postForEntity("/rest/user", user("usertest", "secret1", "ROLE_MONITORING"), Void.class).getStatusCode());
        TestRestTemplate created = rest.withBasicAuth("usertest", "secret1");
        // With ROLE_MONITORING the user may read events but may not open engine status or user
        // administration.
        assertEquals(HttpStatus.OK, status(created, "/rest/events/unread"));
        assertEquals(HttpStatus.FORBIDDEN, status(created, "/rest/engine/status"));
        assertEquals(HttpStatus.FORBIDDEN, status(created, "/rest/user"));

        Users got = admin().getForObject("/rest/user/usertest", Users.class);
        assertEquals(Arrays.asList("ROLE_MONITORING"), got.getAuthorities());
        // Passwords must be blank both for a single user and in the full list.
        assertNull(got.getPassword());
        for (Users listed : admin().getForObject("/rest/user", Users[].class)) {
            assertNull(listed.getPassword());
        }

        // An update without a password keeps the old one; the roles are replaced.
        admin().put("/rest/user", user("usertest", null, "ROLE_ENGINE"));
        // The same credentials still log in, showing the stored password was kept, and access now
        // follows ROLE_ENGINE alone.
        assertEquals(HttpStatus.OK, status(created, "/rest/engine/status"));
        assertEquals(HttpStatus.FORBIDDEN, status(created, "/rest/events/unread"));

        admin().delete("/rest/user/usertest");
        // After deletion the credentials are rejected with 401, not 403.
        assertEquals(HttpStatus.UNAUTHORIZED, status(created, "/rest/engine/status"));
    }

    @Test
    public void aDuplicateIsFoundAndAnUnknownUserIsNotFound() {
        // Creating a username that already exists is answered with 302 FOUND.
        assertEquals(HttpStatus.FOUND, admin().postForEntity("/rest/user", user("admin", "x", "ROLE_ADMIN"), Void.class).getStatusCode());
        assertEquals(HttpStatus.NOT_FOUND, status(admin(), "/rest/user/nosuchuser"));
        // exchange is used because put() does not return the status.
        assertEquals(HttpStatus.NOT_FOUND, admin().exchange("/rest/user", HttpMethod.PUT, new HttpEntity<>(user("nosuchuser", "x")), Void.class).getStatusCode());
        assertEquals(HttpStatus.NOT_FOUND, admin().exchange("/rest/user/nosuchuser", HttpMethod.DELETE, null, Void.class).getStatusCode());
    }
}
