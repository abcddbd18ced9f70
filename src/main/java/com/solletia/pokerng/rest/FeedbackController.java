/*
 * Turns a feedback form submission into an HTML email to the support address and places it on
 * Jira's mail queue. The request must pass a license check, a login check and an SMTP-server check
 * before anything is built. The body is rendered from a Velocity template filled with the escaped
 * message and with instance, license, plugin and Jira version details. If rendering fails, the
 * escaped message alone is used as the body.
 */
package com.solletia.pokerng.rest;

import com.atlassian.jira.mail.Email;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.util.BuildUtilsInfo;
import com.atlassian.mail.MailFactory;
import com.atlassian.mail.queue.MailQueue;
import com.atlassian.mail.queue.SingleMailQueueItem;
import com.atlassian.mail.server.SMTPMailServer;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.PluginInformation;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.google.common.collect.ImmutableMap;
import com.solletia.pokerng.license.License;
import com.solletia.pokerng.rest.request.FeedbackRequest;

import java.io.StringWriter;
import java.util.Optional;

import javax.inject.Inject;
import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.validator.routines.EmailValidator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
@Path("/feedback")
public class FeedbackController {
    private final static Logger log = LoggerFactory.getLogger(FeedbackController.class);

    private final JiraAuthenticationContext jiraAuthenticationContext;
    private final PluginLicenseManager pluginLicenseManager;
    private final PluginAccessor pluginAccessor;
    private final License license;
    private final MailQueue mailQueue;
    private final TemplateRenderer templateRenderer;
    private final BuildUtilsInfo buildUtilsInfo;

    private static final String FEEDBACK_EMAIL_TITLE = "Agile Poker Enterprise for Jira Server / DC - feedback form";
    private static final String SOLLETIA_SUPPORT_EMAIL = "support@vendor.example";

    @Inject
    public FeedbackController(final JiraAuthenticationContext jiraAuthenticationContext,
                              final PluginLicenseManager pluginLicenseManager,
                              final PluginAccessor pluginAccessor,
                              final License license,
                              final MailQueue mailQueue,
                              final TemplateRenderer templateRenderer,
                              final BuildUtilsInfo buildUtilsInfo) {
        this.jiraAuthenticationContext = jiraAuthenticationContext;
        this.pluginLicenseManager = pluginLicenseManager;
        this.pluginAccessor = pluginAccessor;
        this.license = license;
        this.mailQueue = mailQueue;
        this.templateRenderer = templateRenderer;
        this.buildUtilsInfo = buildUtilsInfo;
    }

    /**
     * Checks run in order: invalid license gives 403, anonymous gives 401, no default SMTP server
     * gives 500. A 200 means only that the mail was queued; it is sent later by the queue.
     */
    @POST
    public Response sendFeedback(FeedbackRequest feedbackRequest) {
        log.debug("POST:/feedback/ " + feedbackRequest.toString());
        if (!license.isValid()) {
            return Response.status(Response.Status.FORBIDDEN).build();
        }
        if (jiraAuthenticationContext.getLoggedInUser() == null) {
            return Response.status(Response.Status.UNAUTHORIZED).build();
        }

        if (getDefaultSMTPServer() == null) {
            log.debug("SMTP mail server not configured, not running saved queries");
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).build();
        }

        // A missing or invalid address is replaced by the SMTP server's default From address, so
        // the reply-to field always gets a value.
        String email = isEmailValid(feedbackRequest.getEmail()) ? feedbackRequest.getEmail() : getDefaultSMTPServer().getDefaultFrom();
        // Only a null name falls back to the user's display name; an empty string is kept as sent.
        String userName = feedbackRequest.getName() == null ? jiraAuthenticationContext.getLoggedInUser().getDisplayName() : feedbackRequest.getName();
        String message = feedbackRequest.getMessage();

        sendEmailToSupport(email, userName, message);
        return Response.status(Response.Status.OK).build();
    }

    private SMTPMailServer getDefaultSMTPServer() {
        return MailFactory.getServerManager().getDefaultSMTPMailServer();
    }

    private boolean isEmailValid(String email) {
        return EmailValidator.getInstance().isValid(email);
    }

    private boolean isEvaluationLicense() {
        // With no license present the empty Option yields false, so getLicenseType reports "Paid".
        return pluginLicenseManager.getLicense().map(PluginLicense::isEvaluation).getOrElse(false);
    }

    private void sendEmailToSupport(String fromEmail, String userName, String message) {
        Email email = createEmail(fromEmail, userName, message);
        SingleMailQueueItem queueItem = new SingleMailQueueItem(email);
        mailQueue.addItem(queueItem);
    }

    private Email createEmail(String fromEmail, String userName, String message) {
        Email email = new Email(SOLLETIA_SUPPORT_EMAIL);
        // The user's display name becomes the From name and their address the Reply-To, so replies
        // from support go to the user. The subject prefix is left off so the subject stays exactly
        // the constant.
        email.setSubject(FEEDBACK_EMAIL_TITLE)
                .setExcludeSubjectPrefix(true)
                .setFromName(userName)
                .setReplyTo(fromEmail)
                .setBody(renderBody(message, userName, fromEmail))
                .setEncoding("UTF-8")
                .setMimeType("text/html");
        // Removes the headers that mark the message as automatically generated.
        email.removeHeader("X-JIRA-FingerPrint");
        email.removeHeader("Auto-Submitted");
        email.removeHeader("Precedence");
        return email;
    }

    /**
     * Only the message is HTML-escaped, with newlines turned into <br>; the other values are
     * passed as they are. ImmutableMap rejects null values, so a null message, name or address
     * ends in the catch and yields the escaped message alone, which is null for a null message.
     */
    private String renderBody(String message, String userName, String email) {
        final StringWriter templateWriter = new StringWriter();
        try {
            ImmutableMap<String, Object> paramsMap = ImmutableMap.<String, Object>builder()
                    .put("body", htmlEncode(message).replace("\n", "<br>"))
                    .put("userName", userName)
                    .put("email", email)
                    .put("instanceId", getInstanceId())
                    .put("sen", getSupportEntitlementNumber())
                    .put("pluginKey", getPluginKey())
                    .put("licenseType", getLicenseType())
                    .put("pluginVersion", getPluginVersion())
                    .put("jiraVersion", getJiraVersion())
                    .build();

            templateRenderer.render("templates/poker-feedback-email.vm", paramsMap, templateWriter);
        } catch (Exception e) {
            log.debug("Failed to render feedback email template, " + e.getMessage());
            return htmlEncode(message);
        }
        return templateWriter.toString();
    }

    /**
     * Escapes the five HTML-significant characters and leaves all others untouched. For example,
     * a<b & 'c' becomes a&lt;b &amp; &#39;c&#39;. Null in gives null out.
     */
    private static String htmlEncode(String text) {
        if (text == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Empty string when no license is installed.
     */
    private String getInstanceId() {
        return pluginLicenseManager.getLicense().map(PluginLicense::getServerId).getOrElse("");
    }

    /**
     * flatMap is needed because the entitlement number is itself optional within a license.
     */
    private String getSupportEntitlementNumber() {
        return pluginLicenseManager.getLicense().flatMap(PluginLicense::getSupportEntitlementNumber).getOrElse("");
    }

    private String getPluginKey() {
        return pluginLicenseManager.getPluginKey() == null ? "" : pluginLicenseManager.getPluginKey();
    }

    /**
     * Falls back to "unknown" when no plugin is found for the key, including the empty key.
     */
    private String getPluginVersion() {
        return Optional.ofNullable(pluginAccessor.getPlugin(getPluginKey())).map(Plugin::getPluginInformation).map(PluginInformation::getVersion).orElse("unknown");
    }

    private String getJiraVersion() {
        return buildUtilsInfo.getVersion();
    }

    private String getLicenseType() {
        return isEvaluationLicense() ? "Evaluation" : "Paid";
    }
}
