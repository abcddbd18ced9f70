/*
 * Sends session emails: one HTML body is rendered from a Velocity template per notification, and
 * one mail item per participant who has an address is queued. The three public methods differ only
 * in the type string and message they pass. The current logged-in user is treated as the sender;
 * their name, reply-to address and current project go into the body and headers.
 */
package com.solletia.pokerng.service;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.mail.Email;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.Permissions;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.UserProjectHistoryManager;
import com.atlassian.mail.queue.MailQueue;
import com.atlassian.mail.queue.SingleMailQueueItem;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.google.common.collect.ImmutableMap;
import com.solletia.pokerng.bm.session.Participant;
import com.solletia.pokerng.bm.session.Session;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class NotificationsService {
   public static final Logger log = LoggerFactory.getLogger(NotificationsService.class);

   private final MailQueue mailQueue;
   private final JiraAuthenticationContext context;
   private final TemplateRenderer templateRenderer;
   private final UserProjectHistoryManager userProjectHistoryManager;

   @Autowired
   public NotificationsService(MailQueue mailQueue, JiraAuthenticationContext context, TemplateRenderer templateRenderer, UserProjectHistoryManager userProjectHistoryManager) {
      this.mailQueue = mailQueue;
      this.context = context;
      this.templateRenderer = templateRenderer;
      this.userProjectHistoryManager = userProjectHistoryManager;
   }

   public void sendSessionInvitation(Session session, String invitationMessage) {
      // The three notification kinds map to the type strings "invitation", "scope-change" and
      // "closing"; only invitations carry a custom message, and the others pass an empty one.
      sendSessionNotification(session, invitationMessage, "invitation");
   }

   public void sendChangeNotification(Session session) {
      sendSessionNotification(session, "","scope-change");
   }

   public void sendSessionClosedNotification(Session session) {
      sendSessionNotification(session, "", "closing");
   }

   private void sendSessionNotification(Session session, String invitationMessage, String type) {
      // The body is rendered once and shared by all recipients, so its link uses the sender's
      // current project, not each recipient's.
      String invitationBody = renderEmail(session, invitationMessage, type);

      for (Participant participant : session.getParticipants()) {
         // Participants without an email address are skipped without any log entry.
         if (participant.getApplicationUser().getEmailAddress() != null) {
            Email email = makeEmail(participant.getApplicationUser(), session.getName(), invitationBody);
            SingleMailQueueItem queueItem = new SingleMailQueueItem(email);

            // Mail is queued on the mail queue, not sent within this call.
            mailQueue.addItem(queueItem);
         }
      }
   }

   private String renderEmail(Session session, String message, String type) {
      Writer templateWriter = new StringWriter();
      //replace newline with <br>
      String newLinesFixed = message.replace("\n", "<br>");
      try {
         ApplicationUser currentUser = context.getUser();
         // This can be null when the sender has no current browsable project; the link then omits
         // the project key.
         Project currentProject = userProjectHistoryManager.getCurrentProject(Permissions.BROWSE, currentUser);
         String baseUrl =  ComponentAccessor.getApplicationProperties().getString("jira.baseurl");

         ImmutableMap< String, Object> paramsMap =
                 ImmutableMap.<String, Object>builder()
                         .put("type", type)
                         .put("contextPath", baseUrl)
                         .put("body", newLinesFixed)
                         .put("title", session.getName())
                         .put("userFullName", currentUser.getDisplayName())
                         .put("userName", currentUser.getUsername())
                         .put("sessionLink", getSessionLink(baseUrl, session.getBoardId(), session.getSessionId(), currentProject == null ? null : currentProject.getKey(), type))
                         .build();

         templateRenderer.render("templates/poker-email-notification.vm", paramsMap, templateWriter);

         return templateWriter.toString();
      } catch (IOException e) {
         e.printStackTrace();
      }
      // When rendering fails with IOException, the raw message is used as the whole body, without
      // the template; for change and closing notices that is an empty string.
      return message;
   }

   private Email makeEmail(ApplicationUser toUser, String title, String body) {
      Email email = new Email(toUser.getEmailAddress());
      // The sender is taken from the authentication context at send time, so a logged-in user is
      // required.
      ApplicationUser contextUser = context.getUser();

      email.setSubject("[Agile Poker] " + title)
              .setFromName(contextUser.getDisplayName() + " (JIRA)")
              .setReplyTo(contextUser.getEmailAddress())
              .setBody(body)
              .setEncoding("UTF-8")
              .setMimeType("text/html");

      return email;
   }

   /**
    * Example: with project key ABC, board 12, session 3 and type "closing", the query part is
    * projectKey=ABC&rapidView=12&pokerSessionId=3&pokerScreen=results.
    */
   private String getSessionLink(String baseUrl, long boardId, int sessionId, String projectKey, String type) {
      // Closing notices link to the results screen, and every other type links to the voting
      // screen. Without a project key the link leaves it out, and the recipient's own current
      // project is used.
      return baseUrl + "/plugins/servlet/agile-poker/sessions/redirect?" + (projectKey == null ? "" : "projectKey=" + projectKey + "&") + "rapidView=" +  boardId + "&pokerSessionId=" + sessionId + "&pokerScreen=" + (type.equals("closing") ? "results" : "vote");
   }
}
