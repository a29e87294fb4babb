/*
 * Expects 400 from the licence endpoint both for a GET of the licence already in place and for a
 * POST whose content is an empty string.
 */
package com.dalrabex.interaction.controller.license;

import static org.junit.Assert.assertEquals;

import com.dalrabex.ClientTestBase;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpStatus;

public class LicenseManagementTest extends ClientTestBase {
    @Autowired private TestRestTemplate rest;

    @Test
    public void theSeededEmptyLicenceAndAnEmptyContentAreBadRequests() {
        TestRestTemplate admin = rest.withBasicAuth("admin", "admin123");
        // The GET is checked against whatever licence the test setup provides; nothing is saved
        // first.
        assertEquals(HttpStatus.BAD_REQUEST, admin.getForEntity("/rest/setting/license", String.class).getStatusCode());
        LicenseBean empty = new LicenseBean();
        empty.setContent("");
        assertEquals(HttpStatus.BAD_REQUEST, admin.postForEntity("/rest/setting/license", empty, String.class).getStatusCode());
    }
}
