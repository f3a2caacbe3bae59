package tellevia.auth;

import tellevia.xml.UniversalName;

/**
 * One rule: Allow or Deny an account the features of one element name.
 */
public class PermissionDirective {
	private final PermissionType allowDeny;
	private final Account account;
	private final UniversalName featureName;

	/**
	 * Nothing is checked here; a null account makes getPermission throw NullPointerException once
	 * the walk reaches this rule.
	 */
	public PermissionDirective(PermissionType allowDeny, Account account, UniversalName featureName) {
		this.allowDeny = allowDeny;
		this.account = account;
		this.featureName = featureName;
	}

	public PermissionType getAllowDeny() {
		return allowDeny;
	}

	public Account getAccount() {
		return account;
	}

	public UniversalName getFeatureName() {
		return featureName;
	}
}
