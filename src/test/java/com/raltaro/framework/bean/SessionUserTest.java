/*
 * Checks that a SessionUser reacts to being bound into and unbound from a servlet session. The
 * subclass records each afterLogin and afterLogout call. The test expects binding to log in, and
 * removal or invalidation to log out, while the user's own attributes survive.
 */
package com.raltaro.framework.bean;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.servlet.http.HttpSessionBindingEvent;

import org.junit.Test;
import org.springframework.mock.web.MockHttpSession;

public class SessionUserTest {

	static class User extends SessionUser {
		List<String> events = new ArrayList<String>();

		protected void afterLogin(HttpSessionBindingEvent event) {
			events.add("login " + event.getName());
		}

		protected void afterLogout(HttpSessionBindingEvent event) {
			events.add("logout " + event.getName());
		}
	}

	@Test
	public void bindingToTheSessionLogsInAndOut() {
		User user = new User();
		user.setAttribute("name", "Alice");
		MockHttpSession session = new MockHttpSession();
		// Binding under SESSION_KEY triggers afterLogin, and the event name is that key, which
		// appears as _SESSION_USER_ in the expected list.
		session.setAttribute(SessionUser.SESSION_KEY, user);
		session.removeAttribute(SessionUser.SESSION_KEY);
		session.setAttribute(SessionUser.SESSION_KEY, user);
		// Invalidating the mock session unbinds the user, which is still bound, and this gives the
		// second logout.
		session.invalidate();
		assertEquals(Arrays.asList("login _SESSION_USER_", "logout _SESSION_USER_",
				"login _SESSION_USER_", "logout _SESSION_USER_"), user.events);
		assertEquals("Alice", user.getAttribute("name"));
		assertEquals(1, user.getAttributes().size());
	}
}
