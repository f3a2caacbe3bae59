/*
 * Declares an empty public class in the auth package with no members.
 */
package tellevia.auth;

public class AuthenticationProtocol {
}
