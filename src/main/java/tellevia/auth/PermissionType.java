/*
 * Enumerates exactly two permission outcomes, Allow and Deny, with nothing else.
 */
package tellevia.auth;

public enum PermissionType {
	Allow, Deny
}
