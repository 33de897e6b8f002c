package parser;

/**
 * Placeholder for a per-app text parser. PaymentCaptureService creates one per app, but all
 * parsing goes through app.payment.PaymentRuleParser and its configured rules.
 */
public final class PaymentTextParser {
}
