// Stand-in for the Jira host API (see README).
package com.atlassian.jira.avatar;
import com.atlassian.jira.user.ApplicationUser;
import java.net.URI;
public interface AvatarService {
    URI getAvatarURL(ApplicationUser remoteUser, ApplicationUser avatarUser, Avatar.Size size);
}
