package tellevia.auth;

import tellevia.xml.UniversalName;

import java.util.ArrayList;
import java.util.List;

/**
 * Answers whether an account may read a feature type. The rule added last among those naming the
 * account and the feature decides; without one the default rule does.
 */
public class PermissionManager {
	private final PermissionType defaultPermission;
	private final List<PermissionDirective> rules = new ArrayList<PermissionDirective>();

	public PermissionManager(PermissionType defaultPermission) {
		this.defaultPermission = defaultPermission;
	}

	/**
	 * Rules are only appended, never removed or replaced, so a conflicting rule is settled by
	 * order alone.
	 */
	public synchronized void addPermissionRule(PermissionDirective directive) {
		rules.add(directive);
	}

	/**
	 * Synchronized with addPermissionRule, so the list cannot change during the walk.
	 */
	public synchronized PermissionType getPermission(Account account, UniversalName featureName) {
		// Walks from the newest rule back, so a later rule overrides an earlier one for the same
		// account and feature.
		for (int i = rules.size() - 1; i >= 0; i--) {
			PermissionDirective d = rules.get(i);
			if (d.getAccount().equals(account) && d.getFeatureName().equals(featureName)) {
				return d.getAllowDeny();
			}
		}
		return defaultPermission;
	}
}
