package com.me.devicemanagement.onpremise.server.wintre.api.v1;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SmokeTest extends WintreTestBase {
	@Test
	void viewsSettings() throws Exception {
		var response = call("GET", "bandwidth-details?type=0", null);
		assertEquals(200, response.statusCode());
		assertTrue(read("nginx/conf/nginx.conf").contains("limit_req zone="));
		assertEquals(200, nginxGet());
	}
}
