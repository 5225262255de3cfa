/*
 * Filters HTML through OWASP sanitizer policies, either returning the filtered text or reporting
 * whether a policy would change the input. Every entry point funnels into sanitize(untrusted,
 * policyBuilder), which binds the policy to a renderer writing into a fresh buffer. containsMarkup
 * and matchesPolicy then compare input with output through isDifferent. The only shared state is
 * the static logger.
 */
package com.renrilin.utils;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

import java.io.IOException;
import java.util.Objects;

import org.apache.commons.lang.StringEscapeUtils;
import org.owasp.html.HtmlPolicyBuilder;
import org.owasp.html.HtmlSanitizer;
import org.owasp.html.HtmlStreamRenderer;

public final class HTMLSanitizer {
    private static final Logger log = LoggerFactory.getLogger(HTMLSanitizer.class);

    public String sanitize(final String untrusted) {
        HtmlPolicyBuilder policyBuilder = createNoMarkupPolicy();
        return sanitize(untrusted, policyBuilder);
    }

    public String sanitizeLinksAndFormattingMarkupAllowed(final String untrusted) {
        HtmlPolicyBuilder policyBuilder = createLinksAndFormattingOnlyPolicy();
        return sanitize(untrusted, policyBuilder);
    }

    public String sanitize(final String untrusted, final HtmlPolicyBuilder policyBuilder) {
        StringBuilder buffer = new StringBuilder();
        // Renderer I/O errors and malformed-markup messages are logged rather than thrown, so the
        // method still returns whatever reached the buffer.
        HtmlStreamRenderer renderer = HtmlStreamRenderer.create(buffer, error -> {
            log.error(((IOException) error).getMessage());
        }, message -> log.error(message));
        // Building the policy around this call's renderer sends the output only into this call's
        // buffer.
        HtmlSanitizer.sanitize(untrusted, policyBuilder.build(renderer));
        return buffer.toString();
    }

    private HtmlPolicyBuilder createLinksAndFormattingOnlyPolicy() {
        // Hrefs are only kept on anchors and only with http or https schemes, so other link
        // schemes are dropped.
        return new HtmlPolicyBuilder()
                .allowElements("a", "p", "h1", "h2", "h3", "h4", "h5", "h6")
                .allowUrlProtocols("https")
                .allowUrlProtocols("http")
                .allowAttributes("href").onElements("a")
                .allowCommonInlineFormattingElements();
    }

    private HtmlPolicyBuilder createSimpleHtmlMarkupPolicy() {
        return new HtmlPolicyBuilder()
                .allowElements("h1", "h2", "h3", "h4", "h5", "h6")
                .allowElements("p")
                .allowElements("a")
                .allowAttributes("href").onElements("a")
                .allowUrlProtocols("http", "https")
                .allowElements("br")
                .allowElements("b", "i", "s", "u", "o", "sup", "sub", "ins", "del", "strong",
                        "strike", "tt", "code", "big", "small", "em", "li", "ul", "ol");
    }

    /**
     * An empty builder allows no elements, so tags are removed while their text stays, escaped.
     */
    public HtmlPolicyBuilder createNoMarkupPolicy() {
        // Default policy strips all markup
        return new HtmlPolicyBuilder();
    }

    public boolean containsMarkup(final String untrusted) {
        // A null input throws instead of counting as having no markup.
        Objects.requireNonNull(untrusted);
        // For example, "<b>hi</b>" becomes "hi", which differs, so this is true; "a & b" becomes
        // "a &amp; b", which unescapes back to the input, so this is false.
        String sanitizedString = sanitize(untrusted, createNoMarkupPolicy());
        return isDifferent(untrusted, sanitizedString);
    }

    public boolean matchesLinksAndFormattingPolicy(final String htmlToCheck) {
        return matchesPolicy(htmlToCheck, createLinksAndFormattingOnlyPolicy());
    }

    public boolean matchesSimpleHtmlMarkupPolicy(final String htmlToCheck) {
        return matchesPolicy(htmlToCheck, createSimpleHtmlMarkupPolicy());
    }

    public boolean matchesPolicy(final String htmlToCheck, final HtmlPolicyBuilder policyBuilder) {
        String santizedHtml = sanitize(htmlToCheck, policyBuilder);
        return !isDifferent(htmlToCheck, santizedHtml);
    }

    /**
     * The sanitizer escapes plain text, so "a & b" comes back as "a &amp; b". Comparing against
     * the unescaped output as well keeps such text from counting as changed.
     */
    private boolean isDifferent(final String untrusted, final String sanitized) {
        return !untrusted.equals(sanitized) &&
               !untrusted.equals(StringEscapeUtils.unescapeHtml(sanitized));
    }
}
