/*
 * Holds an authenticated user's name; a null name means unauthenticated, which certificated()
 * reports as false.
 */
package tellevia.auth;

public class AuthenticationInfo {

	private String authenticatedUser;

	public AuthenticationInfo() {
	}

	public AuthenticationInfo(String authenticatedUser) {
		this.authenticatedUser = authenticatedUser;
	}

	public boolean certificated() {
		return this.authenticatedUser != null;
	}

	public Account getAuthenticatedAccount() {
		return new Account(this.authenticatedUser);
	}
}
