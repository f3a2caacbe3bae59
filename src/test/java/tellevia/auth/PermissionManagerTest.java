/*
 * Checks that a PermissionManager answers with the type of a rule that matches both the account
 * and the type name, and with its constructor default for anything else. A later rule for the same
 * pair wins, and an account with a null name gets the default.
 */
package tellevia.auth;

import static org.junit.Assert.assertEquals;

import tellevia.xml.UniversalName;

import org.junit.Test;

public class PermissionManagerTest {

	private static final UniversalName ROAD = new UniversalName("urn:app", "Road");

	@Test
	public void matchingRuleDecidesAndDefaultOtherwise() {
		PermissionManager pm = new PermissionManager(PermissionType.Deny);
		pm.addPermissionRule(new PermissionDirective(PermissionType.Allow, new Account("alice"), ROAD));
		// A new UniversalName with equal parts matches the rule, so names are compared by value
		// rather than by identity.
		assertEquals(PermissionType.Allow, pm.getPermission(new Account("alice"), new UniversalName("urn:app", "Road")));
		assertEquals(PermissionType.Deny, pm.getPermission(new Account("bob"), ROAD));
		assertEquals(PermissionType.Deny, pm.getPermission(new Account("alice"), new UniversalName("urn:app", "River")));

		// A second rule for the same account and type overrides the effect of the first.
		pm.addPermissionRule(new PermissionDirective(PermissionType.Deny, new Account("alice"), ROAD));
		assertEquals(PermissionType.Deny, pm.getPermission(new Account("alice"), ROAD));
		assertEquals(PermissionType.Allow,
			new PermissionManager(PermissionType.Allow).getPermission(new Account(null), ROAD));
	}
}
