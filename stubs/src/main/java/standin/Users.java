// Stand-in for Jira: users, the current user and global permissions, from the seed file (see README).
package standin;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.avatar.Avatar;
import com.atlassian.jira.avatar.AvatarService;
import com.atlassian.jira.security.GlobalPermissionManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.UserPropertyManager;
import com.atlassian.jira.user.util.UserManager;
import com.opensymphony.module.propertyset.PropertySet;
import java.net.URI;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Users implements JiraAuthenticationContext, UserManager, GlobalPermissionManager, AvatarService, UserPropertyManager {
    static final ThreadLocal<ApplicationUser> CURRENT = new ThreadLocal<>();
    private static final Map<String, Account> ACCOUNTS = new ConcurrentHashMap<>();
    private final Host host;

    Users(Host host) {
        this.host = host;
    }

    /** A seeded user as Jira hands it out; both the application user and its directory user. */
    static class Account implements ApplicationUser, User {
        final Seed.User seed;

        Account(Seed.User seed) {
            this.seed = seed;
        }

        @Override
        public String getKey() {
            return seed.key;
        }

        @Override
        public String getName() {
            return seed.name;
        }

        @Override
        public String getUsername() {
            return seed.name;
        }

        @Override
        public String getDisplayName() {
            return seed.displayName;
        }

        @Override
        public String getEmailAddress() {
            return seed.email;
        }

        @Override
        public User getDirectoryUser() {
            return this;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Account && ((Account) o).seed.key.equals(seed.key);
        }

        @Override
        public int hashCode() {
            return seed.key.hashCode();
        }

        @Override
        public String toString() {
            return seed.name + "(" + seed.key + ")";
        }
    }

    static ApplicationUser of(Seed.User user) {
        return user == null ? null : ACCOUNTS.computeIfAbsent(user.key, k -> new Account(user));
    }

    static ApplicationUser current() {
        return CURRENT.get();
    }

    @Override
    public ApplicationUser getUser() {
        return CURRENT.get();
    }

    @Override
    public ApplicationUser getLoggedInUser() {
        return CURRENT.get();
    }

    @Override
    public boolean isLoggedInUser() {
        return CURRENT.get() != null;
    }

    @Override
    public ApplicationUser getUserByKey(String key) {
        return key == null ? null : of(host.seed.user(key));
    }

    @Override
    public ApplicationUser getUserByName(String name) {
        // Names are compared exactly here, whereas Jira looks up usernames without regard to case,
        // so a differently cased name finds no user in this stub.
        return name == null ? null : of(host.seed.users.stream().filter(u -> u.name.equals(name)).findFirst().orElse(null));
    }

    /** 0 is Jira administrator, 44 system administrator (who is also a Jira administrator). */
    @Override
    public boolean hasPermission(int permissionType, ApplicationUser user) {
        // Any other permission type gives false here, whereas Jira checks which groups have been
        // granted that global permission.
        return permissionType == 44 ? user instanceof Account && ((Account) user).seed.sysadmin : permissionType == 0 && isAdmin(user);
    }

    @Override
    public URI getAvatarURL(ApplicationUser remoteUser, ApplicationUser avatarUser, Avatar.Size size) {
        return URI.create(host.baseUrl() + "/secure/useravatar?size=" + size.name().toLowerCase() + "&ownerId=" + avatarUser.getKey());
    }

    @Override
    public PropertySet getPropertySetForUserKey(String userKey) {
        return DbPropertySet.of("ApplicationUser", userKey);
    }

    /** A Jira administrator (a system administrator is one too). */
    static boolean isAdmin(ApplicationUser user) {
        return user instanceof Account && (((Account) user).seed.admin || ((Account) user).seed.sysadmin);
    }
}
