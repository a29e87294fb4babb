/*
 * Walks the form login flow as a browser would, carrying the session by hand. A wrong password
 * redirects back to the login page. The right one redirects and sets a session cookie, which then
 * opens the status endpoint and the root page. Logging out redirects with the query "logout",
 * after which the same cookie is sent back to the login page.
 */
package com.dalrabex.interaction.configuration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dalrabex.ClientTestBase;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.util.LinkedMultiValueMap;

public class LoginLogoutTest extends ClientTestBase {
    @Autowired private TestRestTemplate rest;

    private ResponseEntity<String> login(String password) {
        LinkedMultiValueMap<String, String> form = new LinkedMultiValueMap<>();
        form.add("username", "admin");
        form.add("password", password);
        // Sent without a cookie, so each login attempt starts a fresh session.
        return rest.postForEntity("/anonymous/index.html", form, String.class);
    }

    /**
     * Sends exactly the given cookie, so the session is carried only as far as the test passes it
     * on.
     */
    private ResponseEntity<String> get(String url, String cookie) {
        HttpHeaders headers = new HttpHeaders();
        headers.add("Cookie", cookie);
        return rest.exchange(url, HttpMethod.GET, new HttpEntity<>(headers), String.class);
    }

    @Test
    public void aWrongPasswordReturnsToTheLoginPageAndLogoutEndsTheSession() {
        ResponseEntity<String> refused = login("wrong");
        assertEquals(HttpStatus.FOUND, refused.getStatusCode());
        assertTrue(refused.getHeaders().getLocation().getPath().endsWith("/anonymous/index.html"));

        ResponseEntity<String> loggedIn = login("admin123");
        assertEquals(HttpStatus.FOUND, loggedIn.getStatusCode());
        // Keeps only the name=value part before the first ';' and drops attributes such as the
        // path.
        String cookie = loggedIn.getHeaders().getFirst("Set-Cookie").split(";")[0];
        assertEquals("RUNNING", get("/rest/engine/status", cookie).getBody());
        assertTrue(get("/", cookie).getBody().contains("<html"));

        assertEquals("logout", get("/anonymous/logout", cookie).getHeaders().getLocation().getQuery());
        // The old cookie must no longer work: the request is redirected to the login page instead
        // of answered.
        ResponseEntity<String> after = get("/rest/engine/status", cookie);
        assertEquals(HttpStatus.FOUND, after.getStatusCode());
        assertTrue(after.getHeaders().getLocation().getPath().endsWith("/anonymous/index.html"));
    }
}
