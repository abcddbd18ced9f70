// Stand-in for the Jira Software plug-in's board services, over the seeded boards (see README).
package standin;

import com.atlassian.greenhopper.api.rapid.view.RapidViewCreationService;
import com.atlassian.greenhopper.manager.rapidview.RapidViewManager;
import com.atlassian.greenhopper.model.rapid.BoardAdmin;
import com.atlassian.greenhopper.model.rapid.RapidView;
import com.atlassian.greenhopper.model.rapid.StatisticsField;
import com.atlassian.greenhopper.service.ServiceOutcome;
import com.atlassian.greenhopper.service.rapid.SavedFilterService;
import com.atlassian.greenhopper.service.rapid.view.BoardAdminService;
import com.atlassian.greenhopper.service.rapid.view.RapidViewPermissionService;
import com.atlassian.greenhopper.service.rapid.view.RapidViewService;
import com.atlassian.greenhopper.service.rapid.view.statistics.EstimateStatisticService;
import com.atlassian.jira.issue.fields.Field;
import com.atlassian.jira.issue.search.SearchRequest;
import com.atlassian.jira.user.ApplicationUser;
import java.util.List;
import java.util.stream.Collectors;

public class Boards implements RapidViewService, RapidViewManager, RapidViewPermissionService, SavedFilterService,
        BoardAdminService, EstimateStatisticService, RapidViewCreationService {
    private final Host host;
    // The plug-in reads these private fields by reflection, as it does on the real services.
    private final RapidViewService rapidViewService = this;
    private final RapidViewManager rapidViewManager = this;
    private final RapidViewPermissionService rapidViewPermissionService = this;
    private final SavedFilterService savedFilterService = this;
    private final BoardAdminService boardAdminService = this;

    Boards(Host host) {
        this.host = host;
    }

    static class Outcome<T> implements ServiceOutcome<T> {
        private final T value;

        Outcome(T value) {
            this.value = value;
        }

        @Override
        public boolean isValid() {
            // Validity here rests only on a non-null value, unlike Jira Software's outcomes, which
            // are valid when they carry no errors and may then hold null.
            return value != null;
        }

        @Override
        public T getValue() {
            return value;
        }

        @Override
        public T get() {
            return value;
        }
    }

    Seed.Board board(Long id) {
        return id == null ? null : host.seed.boards.stream().filter(b -> b.id == id).findFirst().orElse(null);
    }

    static RapidView view(Seed.Board b) {
        return b == null ? null : new RapidView(b.id, b.name, RapidView.Type.valueOf(b.type), b.filterId);
    }

    /** The user's board history, most recent first: the seeded boards the user administers. */
    public List<Long> history(ApplicationUser user) {
        return host.seed.boards.stream().filter(b -> user != null && b.admins.contains(user.getKey())).map(b -> b.id).collect(Collectors.toList());
    }

    @Override
    public ServiceOutcome<RapidView> getRapidView(ApplicationUser user, Long id) {
        return new Outcome<>(user == null ? null : view(board(id)));
    }

    @Override
    public ServiceOutcome<List<RapidView>> getRapidViews(ApplicationUser user) {
        return new Outcome<>(host.seed.boards.stream().map(Boards::view).collect(Collectors.toList()));
    }

    @Override
    public ServiceOutcome<RapidView> get(Long id) {
        return new Outcome<>(view(board(id)));
    }

    /** Board admins and Jira admins may edit a board. */
    @Override
    public boolean canEdit(ApplicationUser user, RapidView rapidView) {
        Seed.Board board = board(rapidView.getId());
        return user != null && board != null && (board.admins.contains(user.getKey()) || Users.isAdmin(user));
    }

    @Override
    public ServiceOutcome<SearchRequest> getSavedFilter(ApplicationUser user, Long filterId) {
        Seed.Board board = host.seed.boards.stream().filter(b -> filterId != null && b.filterId == filterId
                && (user == null || !b.filterHiddenFrom.contains(user.getKey()))).findFirst().orElse(null);
        return new Outcome<>(board == null ? null : new SearchRequest() {
            @Override
            public Long getId() {
                return board.filterId;
            }

            @Override
            public String getName() {
                return board.filterName;
            }
        });
    }

    @Override
    public List<BoardAdmin> getBoardAdmins(RapidView rapidView) {
        Seed.Board board = board(rapidView.getId());
        // Only user admins are listed, each as type USER; Jira Software also lists group admins.
        return board.admins.stream().map(key -> new BoardAdmin(key, BoardAdmin.Type.USER)).collect(Collectors.toList());
    }

    @Override
    public StatisticsField getEstimateStatistic(RapidView rapidView) {
        Seed.Board board = board(rapidView.getId());
        String fieldId = board == null ? null : board.estimateFieldId;
        return new StatisticsField() {
            @Override
            public boolean isFieldBased() {
                return fieldId != null;
            }

            @Override
            public Field getField() {
                return () -> fieldId;
            }
        };
    }
}
