/*
 * A mutable rule record whose defaults are empty patterns, group 1 and empty keyword lists, so an
 * unset field reads as empty rather than null.
 */
package payment;

import java.util.ArrayList;
import java.util.List;

/**
 * One recognition rule: the success pattern and its amount group, an optional separate amount
 * pattern and group, and the keywords that mark an expense or an income.
 */
public final class PaymentRuleSpec {
    public String successPattern = "";
    /**
     * Group 1 is the first capturing group. For "¥([0-9.]+)" on "¥12.50" it gives "12.50".
     */
    public int successMoneyGroup = 1;
    public String moneyPattern = "";
    public int moneyGroup = 1;
    public List<String> payKeywords = new ArrayList<>();
    public List<String> incomeKeywords = new ArrayList<>();
}
