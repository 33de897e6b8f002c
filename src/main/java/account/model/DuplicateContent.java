/*
 * Holds one amount string; two instances are equal when their amounts are equal.
 */
package account.model;

import kotlin.jvm.internal.Intrinsics;
import strings.StringBuilderUtils;

public final class DuplicateContent {
	public final String amount;

	public DuplicateContent(String amount) {
		this.amount = amount;
	}

	public final boolean equals(Object other) {
		if (this == other) return true;
		if (!(other instanceof DuplicateContent)) return false;
		DuplicateContent o = (DuplicateContent) other;
		if (!Intrinsics.areEqual(this.amount, o.amount)) return false;
		return true;
	}

	public final int hashCode() {
		// Calls hashCode on amount directly, so a null amount throws here, while equals treats two
		// null amounts as equal.
		return this.amount.hashCode();
	}

	public final String toString() {
		return StringBuilderUtils.concat(new StringBuilder("DuplicateContent(amount="), this.amount, ")");
	}
}
